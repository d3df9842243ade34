/*
 * Turns the platform SeekBar on its side. Measuring and size changes give the parent class width
 * and height swapped, drawing rotates the canvas a quarter turn counterclockwise, and touch maps
 * the vertical position to progress with the top as the maximum.
 */
package com.evtelix.apps.tobejashbekhoun;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec) {
        // The specs are passed swapped and the measured result is swapped back, so the parent
        // measures a horizontal bar whose length is this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent is given the swapped size, so its track and thumb are laid out along this
        // view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    public void updateThumb() {
        // Calls onSizeChanged with the current size and zero old sizes, so the parent lays itself
        // out again from the swapped dimensions.
        onSizeChanged(getWidth(),getHeight(),0,0);
    }

    @Override
    protected void onDraw(Canvas c) {
        c.rotate(-90);
        // After the −90 degree rotation, shifting by −height brings the turned drawing back inside
        // the view's bounds.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Progress counts up from the bottom: with max 100 and height 200, a touch at y =
                // 50 gives 100 − 25 = 75. A touch past either edge gives a value outside 0 to max,
                // which setProgress clamps.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Re-applies the swapped size after the progress change, the same as
                // updateThumb.
                onSizeChanged(getWidth(),getHeight(),0,0);
                break;
        }
        return true;
    }
}
