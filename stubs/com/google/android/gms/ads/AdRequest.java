// Stand-in for the ad service (which cannot be had here): an ad request, which no ad ever answers.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    final AdRequest a() {
        return this;
    }
}
