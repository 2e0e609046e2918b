/*
 * Static entry points that route initialization and rewarded-video instance requests through the
 * object returned by aes.a(). Settings only carries an aeu value, which initialize unwraps before
 * forwarding.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.internal.aes;
import com.google.android.gms.internal.aeu;

public class MobileAds {

    public static final class Settings {
        private aeu a;

        /**
         * Package-private accessor used by initialize to unwrap the options for aes.
         */
        final aeu a() {
            return this.a;
        }
    }

    /**
     * Same as the three-argument form with no options.
     */
    public static void initialize(Context context, String str) {
        initialize(context, str, null);
    }

    @Deprecated
    public static void initialize(Context context, String str, Settings options) {
        // Null options are forwarded as null instead of being unwrapped.
        aes.a().a(context, str, options == null ? null : options.a());
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return aes.a().a(context);
    }
}
