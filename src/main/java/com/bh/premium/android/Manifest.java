/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.bh.premium.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bh.premium.android.permission.C2D_MESSAGE";
    }
}
