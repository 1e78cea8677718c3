// Stand-in for the ad SDK's precondition helper.
package com.google.android.gms.common.internal;

public final class y {

    public static <T> T a(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
