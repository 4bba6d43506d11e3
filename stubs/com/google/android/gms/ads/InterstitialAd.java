// Stand-in for Google Mobile Ads, which is not served here: loading works as a blank AdView's
// does, reporting to the listener set by the time it runs; show shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final AdView blank_ad;

    public InterstitialAd(Context context) {
        blank_ad = new AdView(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        blank_ad.setAdListener(listener);
    }

    public void loadAd(AdRequest request) {
        blank_ad.loadAd(request);
    }

    public void show() {
    }
}
