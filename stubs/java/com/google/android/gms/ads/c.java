// Stand-in for the ad SDK's request type (the ad service is not rebuilt): a() gives its targeting extras.
package com.google.android.gms.ads;

import android.os.Bundle;

public class c {
    private final Bundle extras = new Bundle();

    public Bundle a() {
        return extras;
    }
}
