/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.renvarex.fliper;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.renvarex.fliper.permission.C2D_MESSAGE";
    }
}
