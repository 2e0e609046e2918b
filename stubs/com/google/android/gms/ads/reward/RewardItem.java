// Stand-in for the ad service (which cannot be had here): the reward of a rewarded video.
package com.google.android.gms.ads.reward;

/**
 * Declares no getType or getAmount, which the library's RewardItem has.
 */
public interface RewardItem {
}
