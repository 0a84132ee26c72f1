/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.selvitro.browser;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.selvitro.browser.permission.C2D_MESSAGE";
    }
}
