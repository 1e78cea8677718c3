/*
 * Holds flags, a Bundle, views and an i value, which subclasses can also set directly through the
 * protected fields. It adds empty, overridable methods that take views.
 */
package com.google.android.gms.ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.i;
import com.google.android.gms.internal.bfk;

@bfk
public class f {
    /**
     * Created with the object and returned as the same instance by c(), so changes made through
     * the returned Bundle stay in this object.
     */
    protected Bundle c = new Bundle();
    protected View d;
    private View e;
    private i f;
    protected boolean b;
    protected boolean a;
    private boolean g;

    /**
     * Empty here and not final, so a subclass can override it; b(View), c(View) and e() are the
     * same.
     */
    public void a(View view) {
    }

    public final void a(i value) {
        this.f = value;
    }

    public final void a(boolean value) {
        this.a = value;
    }

    public final boolean a() {
        return this.a;
    }

    public void b(View view) {

    }

    public final void b(boolean value) {
        this.b = value;
    }

    public final boolean b() {
        return this.b;
    }

    public final Bundle c() {
        return this.c;
    }

    public void c(View view) {

    }

    public View d() {
        return this.d;
    }

    public void e() {

    }

    public final View f() {
        return this.e;
    }

    public final i g() {
        return this.f;
    }

    public boolean h() {
        return this.g;
    }

}
