// Stand-in for Google Mobile Ads' SDK start-up (play-services-ads): there is nothing to start here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
