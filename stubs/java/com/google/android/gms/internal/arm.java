// Stand-in for the ad SDK's interstitial engine (the ad service is not rebuilt): it takes each call
// and does nothing; no ad is fetched or shown.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.a;
import com.google.android.gms.ads.reward.c;

public class arm {

    public arm(Context context) {
    }

    public void a() {
    }

    public void a(a listener) {
    }

    public void a(aot clickListener) {
    }

    public void a(Bundle request) {
    }

    public void a(c rewardListener) {
    }

    public void a(String adUnitId) {
    }

    public void a(boolean value) {
    }

    public void b(boolean immersive) {
    }
}
