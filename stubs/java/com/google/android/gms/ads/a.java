// Stand-in for the ad SDK's ad listener type (the ad service is not rebuilt).
package com.google.android.gms.ads;

public abstract class a {
}
