// Stand-in for the ad service (which cannot be had here): the interstitial's ad manager. No ad
// ever loads, so it is never loaded and showing does nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class aer {
    public aer(Context context) {
    }

    public void a(AdListener listener) {
    }

    public void a(abx listener) {
    }

    public void a(AdRequest request) {
    }

    public void a(RewardedVideoAdListener listener) {
    }

    public void a(String unitId) {
    }

    public void a(boolean flag) {
    }

    public boolean a() {
        return false;
    }

    public void b() {
    }

    public void b(boolean enabled) {
    }
}
