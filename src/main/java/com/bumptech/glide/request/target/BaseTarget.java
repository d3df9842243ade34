/*
 * Base for Glide targets whose only state is the Request reference: getRequest returns null until
 * setRequest runs, each later setRequest replaces the value, and passing null clears it.
 */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;

/**
 * Stores the value given to setRequest and returns it from getRequest; every other callback does
 * nothing, so subclasses override only what they need.
 */
public abstract class BaseTarget<Z> implements Target<Z> {
    /**
     * Only setRequest writes this field and only getRequest reads it.
     */
    private Request request;

    @Override
    public Request getRequest() {
        return this.request;
    }

    @Override
    public void onLoadStarted(Drawable drawable) {
    }

    @Override
    public void onLoadFailed(Exception exception, Drawable drawable) {
    }

    @Override
    public void onLoadCleared(Drawable drawable) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void setRequest(Request value) {
        this.request = value;
    }
}
