// Stand-in for the ad SDK's click listener type (the ad service is not rebuilt).
package com.google.android.gms.internal;

public interface aot {
}
