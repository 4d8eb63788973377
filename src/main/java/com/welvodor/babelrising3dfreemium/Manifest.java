package com.welvodor.babelrising3dfreemium;

/** Exposes the attributes declared in the Android manifest file. */
public final class Manifest {

    /** Defines permissions */
    public static final class permission {
        /** Application specific C2D_MESSAGE permission */
        public final static String C2D_MESSAGE = "com.welvodor.babelrising3dfreemium.permission.C2D_MESSAGE";
    };


};
