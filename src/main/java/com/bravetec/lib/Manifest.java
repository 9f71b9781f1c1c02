/*
 * Constant names for the permission string this library package declares.
 */
package com.bravetec.lib;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.bravetec.lib.permission.JPUSH_MESSAGE";
    }
}
