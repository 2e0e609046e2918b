// Stand-in for the ad service (which cannot be had here): start-up options.
package com.google.android.gms.internal;

public final class aeu {
}
