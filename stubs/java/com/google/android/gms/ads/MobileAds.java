// Stand-in for the ad SDK's entry point (the ad service is not rebuilt): nothing is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
