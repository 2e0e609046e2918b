/*
 * Wraps a single aer instance, built from the Context in the constructor, and forwards every
 * public call to it. Listeners, the ad unit text and the value taken from an AdRequest go in
 * through overloads of its a method, while isLoaded and show read from or act on that same
 * instance. The instance is created before the context check runs, so nothing else touches it in
 * between.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.internal.aa;
import com.google.android.gms.internal.abx;
import com.google.android.gms.internal.aer;

public final class InterstitialAd {
    /**
     * Set once in the constructor and shared by every method, so listeners, ad unit and load state
     * all meet in this one object.
     */
    private final aer a;

    public InterstitialAd(Context ctx) {
        this.a = new aer(ctx);
        aa.a(ctx, "Context cannot be null");
    }

    /**
     * Every target reaches the plain overload; one that is also an abx is passed again as abx, and
     * null clears that slot too.
     */
    public final void setAdListener(AdListener target) {
        this.a.a(target);
        if (target != null && (target instanceof abx)) {
            this.a.a((abx) target);
        } else if (target == null) {
            this.a.a((abx) null);
        }
    }

    /**
     * Only the value from holder.a() is forwarded, so holder must not be null.
     */
    public final void loadAd(AdRequest holder) {
        // The AdRequest object itself is not kept; a later change to it after this call is not
        // seen through this method.
        this.a.a(holder.a());
    }

    public final void setRewardedVideoAdListener(RewardedVideoAdListener handler) {
        this.a.a(handler);
    }

    public final void setAdUnitId(String text) {
        this.a.a(text);
    }

    public final void a(boolean flag) {
        this.a.a(flag);
    }

    public final boolean isLoaded() {
        return this.a.a();
    }

    public final void show() {
        this.a.b();
    }

    public final void b(boolean enabled) {
        this.a.b(enabled);
    }
}
