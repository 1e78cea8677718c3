// Stand-in for the ad SDK's video controller type (the ad service is not rebuilt).
package com.google.android.gms.ads;

public class i {
}
