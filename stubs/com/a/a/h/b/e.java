package com.a.a.h.b;

import android.graphics.drawable.Drawable;

import com.a.a.h.c;

/**
 * Stand-in for the image loading library's Target under its short name {@code e}: the eight
 * callbacks com.a.a.h.b.a implements.
 *
 * @param <Z> the type of resource the target receives
 */
public interface e<Z> {

    /** The stored request. */
    c a();

    /** Load started, with its placeholder. */
    void a(Drawable placeholder);

    /** Load failed, with its error drawable. */
    void a(Exception exception, Drawable errorDrawable);

    /** Load cleared, with its placeholder. */
    void b(Drawable placeholder);

    /** Lifecycle: start. */
    void d();

    /** Lifecycle: stop. */
    void e();

    /** Lifecycle: destroy. */
    void f();

    /** Stores the request. */
    void a(c request);
}
