/*
 * Exposes one permission name as a compile-time string constant, nested under permission.
 */
package com.dalvirel.tvgamescast;

public final class Manifest { 
    public static final class permission { 
        public final static String C2D_MESSAGE="com.dalvirel.tvgamescast.free.permission.C2D_MESSAGE";
    }
}
