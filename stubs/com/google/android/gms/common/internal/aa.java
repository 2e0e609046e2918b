// Stand-in for the ad service (which cannot be had here): its null check.
package com.google.android.gms.common.internal;

public final class aa {
    public static <T> T a(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
