package com.garsazo.app;

/**
 * Holds the permission name string used for C2D messaging.
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.welvodor.babelrising3dfreemium.permission.C2D_MESSAGE";
	}
}
