/*
 * Holds the name of the app's C2D_MESSAGE permission as a constant.
 */
package org.fenvatro.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.fenvatro.android.permission.C2D_MESSAGE";
    }
}
