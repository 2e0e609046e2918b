// Stand-in for the ad service (which cannot be had here): the banner size.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Holds no width or height, unlike the library's sizes, which carry both.
     */
    public static final AdSize a = new AdSize();
}
