// Stand-in for Google Mobile Ads, which is not served here: it fetches nothing and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
