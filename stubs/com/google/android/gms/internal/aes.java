// Stand-in for the ad service (which cannot be had here): its start-up and the rewarded video,
// which never loads.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class aes {
    private static final aes instance = new aes();

    public static aes a() {
        return instance;
    }

    public void a(Context context, String appId, aeu options) {
    }

    public RewardedVideoAd a(Context context) {
        return new RewardedVideoAd() {
            public boolean isLoaded() {
                return false;
            }

            public void show() {
            }

            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
            }

            // Never calls the listener back, whereas the library reports either a load or a
            // failure to load.
            public void loadAd(String unitId, AdRequest request) {
            }
        };
    }
}
