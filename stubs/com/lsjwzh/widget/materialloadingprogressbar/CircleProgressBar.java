package com.lsjwzh.widget.materialloadingprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the material loading progress bar library's CircleProgressBar: a View drawing a
 * ring, a progress arc (0..100; a short arc at 0, so it still reads as "busy") and, optionally,
 * the percentage in its middle.
 */
public class CircleProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int progress;
    private volatile boolean showProgressText = true;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFF2196F3);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    /** Progress 0..100. Like any view's, set on the main thread only: another thread throws. */
    public void setProgress(int progress) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new AndroidRuntimeException("Progress set off the main thread");
        }
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /** Whether the percentage is drawn in the middle. May be called from any thread. */
    public void setShowProgressText(boolean show) {
        this.showProgressText = show;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        oval.set(left, top, left + size, top + size);
        int value = progress;
        canvas.drawOval(oval, ringPaint);
        // The drawing is static and nothing here animates, unlike the library's spinner, which
        // keeps turning while shown.
        canvas.drawArc(oval, -90, Math.max(30, 360f * value / 100f), false, arcPaint);
        if (showProgressText && value > 0) {
            float y = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(value + "%", oval.centerX(), y, textPaint);
        }
    }
}
