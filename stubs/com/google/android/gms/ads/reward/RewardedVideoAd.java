// Stand-in for the ad service (which cannot be had here): a rewarded video; a() tells whether it is loaded, b() shows it.
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    boolean a();

    void b();

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    void loadAd(String unitId, AdRequest request);
}
