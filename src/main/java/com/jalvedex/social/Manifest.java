package com.jalvedex.social;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.welvodor.babelrising3dfreemium.permission.C2D_MESSAGE";
    }

}
