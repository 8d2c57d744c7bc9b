/*
 * Plain ad stand-in: the listener of an interstitial. No ad ever loads here.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
