/*
 * Holds the C2D_MESSAGE permission name as a string constant for other code.
 */
package com.evlevan.crossdj;

/**
 * Permission for GCM messages.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.djappstudio.audacity.permission.C2D_MESSAGE";
    }
}
