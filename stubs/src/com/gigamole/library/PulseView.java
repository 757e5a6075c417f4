// Stand-in for com.github.devlight.pulseview PulseView (com.gigamole.library; not served by the
// registry): a view that, between startPulse() and finishPulse(), draws rings that grow from its
// centre and fade out, one after another.
package com.gigamole.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class PulseView extends View {

    private static final long PULSE_MILLIS = 1500L;
    private static final int RINGS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean pulsing;
    private long startedAt;

    public PulseView(Context context) {
        this(context, null);
    }

    public PulseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
    }

    public void startPulse() {
        if (!pulsing) {
            pulsing = true;
            startedAt = SystemClock.uptimeMillis();
        }
        invalidate();
    }

    public void finishPulse() {
        pulsing = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!pulsing) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        for (int i = 0; i < RINGS; i++) {
            long t = elapsed - i * PULSE_MILLIS / RINGS;
            if (t < 0) {
                continue;
            }
            float f = (t % PULSE_MILLIS) / (float) PULSE_MILLIS;
            paint.setAlpha((int) (255 * (1f - f) * 0.6f));
            canvas.drawCircle(cx, cy, maxRadius * f, paint);
        }
        postInvalidateOnAnimation();
    }
}
