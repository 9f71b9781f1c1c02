/*
 * Constant names for the permission string this app package declares.
 */
package com.bravetec.lokebao;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.bravetec.lokebao.permission.JPUSH_MESSAGE";
    }
}
