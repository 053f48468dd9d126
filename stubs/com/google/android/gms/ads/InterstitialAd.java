// Stand-in for the Mobile Ads SDK's InterstitialAd: loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Loads nothing, unlike the real SDK.
     */
    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}
