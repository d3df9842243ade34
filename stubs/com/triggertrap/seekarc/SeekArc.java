package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Stand-in for the SeekArc library's SeekArc: a circular seek bar. The arc starts at 210 degrees
 * clockwise from twelve o'clock and sweeps 300 degrees clockwise (the knob images beside it turn
 * by 210 + progress with max 300). Touching or dragging sets the progress from the touch angle.
 */
public class SeekArc extends View {
    /** Arc start in canvas degrees (clockwise from three o'clock): 210 from twelve o'clock. */
    private static final float START_ANGLE = 120f;
    private static final float SWEEP_ANGLE = 300f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public interface OnSeekArcChangeListener {
        void onStartTrackingTouch(SeekArc seekArc);

        /** fromUser is false for setProgress calls. */
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        // Only View's own attributes take effect here; none of the library's XML attributes
        // (angles, max, colours, thumb) are read, so the geometry stays fixed.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF2196F3);
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the progress (clamped to 0..max) and tells the listener with fromUser false. */
    public void setProgress(int progress) {
        update(progress, false);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    private void update(int value, boolean fromUser) {
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                updateFromTouch(event.getX(), event.getY());
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return true;
        }
    }

    /** Maps the touch point's angle around the centre onto the arc; the gap snaps to the nearer end. */
    private void updateFromTouch(float x, float y) {
        double dx = x - (getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0);
        double dy = y - (getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2.0);
        // Degrees clockwise from twelve o'clock, 0..360.
        double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360.0) % 360.0;
        double along = (angle - (START_ANGLE + 90f) + 360.0) % 360.0;
        // A touch in the 60-degree gap snaps to the nearer end here, whereas the library ignores
        // such touches and leaves the progress unchanged.
        if (along > SWEEP_ANGLE) {
            along = (along - SWEEP_ANGLE < 360.0 - along) ? SWEEP_ANGLE : 0.0;
        }
        update((int) Math.round(along / SWEEP_ANGLE * max), true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = progressPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        // No thumb is drawn, unlike the library, which draws a thumb drawable at the end of the
        // progress arc.
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE * progress / max, false, progressPaint);
    }
}
