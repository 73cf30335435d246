/*
 * Holds a custom push-message permission name as a constant in Manifest.permission.
 */
package com.lorlanex;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lorlanex.permission.JPUSH_MESSAGE";

        public permission() {
        }
    }
}
