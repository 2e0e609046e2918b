// Stand-in for the ad service (which cannot be had here): a second kind of ad listener.
package com.google.android.gms.internal;

public interface abx {
}
