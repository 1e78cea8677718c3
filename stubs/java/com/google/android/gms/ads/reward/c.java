// Stand-in for the ad SDK's rewarded-video listener type (the ad service is not rebuilt).
package com.google.android.gms.ads.reward;

public interface c {
}
