// Stand-in for com.victor:lib RotateLoading (not served by the registry): a loading view that,
// once started, draws two arcs turning around its centre until it is stopped. Written from the
// app's callers (start, stop, isStart); nothing is drawn while stopped.
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

    /** One full turn takes this long. */
    private static final long TURN_MILLIS = 1000L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private boolean started;
    private long startedAt;

    public RotateLoading(Context context) {
        this(context, null);
    }

    public RotateLoading(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateLoading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    /** Starts spinning (the view is drawn from now on). */
    public void start() {
        if (!started) {
            started = true;
            startedAt = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    /** Stops spinning; the view draws nothing until started again. */
    public void stop() {
        started = false;
        invalidate();
    }

    public boolean isStart() {
        return started;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!started) {
            return;
        }
        float stroke = paint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        arcBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);

        long elapsed = SystemClock.uptimeMillis() - startedAt;
        float angle = 360f * (elapsed % TURN_MILLIS) / TURN_MILLIS;
        // The arcs breathe between 10 and 160 degrees over two turns.
        float phase = (elapsed % (2 * TURN_MILLIS)) / (float) (2 * TURN_MILLIS);
        float sweep = 10f + 150f * (float) Math.abs(Math.sin(Math.PI * phase));

        canvas.drawArc(arcBounds, angle, sweep, false, paint);
        canvas.drawArc(arcBounds, angle + 180f, sweep, false, paint);
        postInvalidateOnAnimation();
    }
}
