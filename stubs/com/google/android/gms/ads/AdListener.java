// Stand-in for the ad service (which cannot be had here): the listener of an ad, told nothing since no ad loads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
