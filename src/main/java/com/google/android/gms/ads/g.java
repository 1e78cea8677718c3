/*
 * A final wrapper that builds an arm from the given context and forwards each public call to it.
 * The only added logic is the listener dispatch below.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;
import com.google.android.gms.common.internal.y;
import com.google.android.gms.internal.aot;
import com.google.android.gms.internal.arm;

public final class g {
    private final arm a;

    public g(Context context) {
        this.a = new arm(context);
        y.a(context, "Context cannot be null");
    }

    public final void a() {
        this.a.a();
    }

    /**
     * The listener is always forwarded once. If it is also an aot, it is passed a second time as
     * that type, and null is passed on as a null aot too. A non-null listener that is not an aot
     * skips the second call.
     */
    public final void a(a listener) {
        this.a.a(listener);
        if (listener != null && (listener instanceof aot)) {
            this.a.a((aot) listener);
        } else if (listener == null) {
            this.a.a((aot) null);
        }
    }

    public final void a(com.google.android.gms.ads.c request) {
        // Passes on the value that request.a() returns, not the request itself.
        this.a.a(request.a());
    }

    public final void a(c rewardListener) {
        this.a.a(rewardListener);
    }

    public final void a(String value) {
        this.a.a(value);
    }

    public final void a(boolean enabled) {
        this.a.a(enabled);
    }

    public final void b(boolean enabled) {
        this.a.b(enabled);
    }
}
