// Stand-in for the ad service (which cannot be had here): a banner place that stays empty, so it
// wraps to no height.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String unitId) {
    }

    /**
     * Skips the library's check that a size and a unit id were set before loading.
     */
    public void loadAd(AdRequest request) {
    }
}
