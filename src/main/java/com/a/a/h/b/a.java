package com.a.a.h.b;

import android.graphics.drawable.Drawable;

/**
 * Stores the value given to a(c) and returns it from a(); every other callback does nothing, so
 * subclasses override only what they need.
 */
public abstract class a<Z> implements e<Z> {
    private com.a.a.h.c a;

    @Override
    public com.a.a.h.c a() {
        return this.a;
    }

    @Override
    public void a(Drawable drawable) {
    }

    @Override
    public void a(Exception exception, Drawable drawable) {
    }

    @Override
    public void b(Drawable drawable) {
    }

    @Override
    public void d() {
    }

    @Override
    public void e() {
    }

    @Override
    public void f() {
    }

    @Override
    public void a(com.a.a.h.c value) {
        this.a = value;
    }
}
