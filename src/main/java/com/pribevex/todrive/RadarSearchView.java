/*
 * Draws a self-animating radar. On each frame, onDraw works out a center and radius from the
 * view's size, then paints three concentric rings, a 40-degree sector turned by the uptime clock,
 * four fixed dots and a center dot whose size follows a sine wave. It then schedules the next
 * frame while the view is shown. The paints are set up in init, which every constructor calls, and
 * only the ring alpha is changed during drawing.
 */
package com.pribevex.todrive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn radar animation: white background, very thin pale rings, a faint
 * sweeping sector, scattered lime dots and a pulsing lime center marker.
 */
public final class RadarSearchView extends View {
    /**
     * The paints are kept as fields and reused on every frame rather than built in onDraw.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarSearchView(Context context) {
        super(context);
        init();
    }

    public RadarSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.WHITE);

        ringPaint.setStyle(Paint.Style.STROKE);
        // The stroke width is scaled by screen density, so the rings keep the same physical
        // thickness; at density 2.0 this gives 2 px.
        ringPaint.setStrokeWidth(dp(1f));
        ringPaint.setColor(Color.parseColor("#DFF39A"));

        sweepPaint.setStyle(Paint.Style.FILL);
        sweepPaint.setColor(Color.parseColor("#B7F000"));
        sweepPaint.setAlpha(26); // ~10% — a whisper of green, not an overlay

        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.parseColor("#B7EC22"));

        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setColor(Color.parseColor("#B5EB16"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // A view that has not been laid out has zero size. It returns before the invalidate at the
        // end, so frames stop until something else redraws the view.
        if (w <= 0 || h <= 0) return;

        float cx = w * 0.50f;
        float cy = h * 0.49f;
        // The radius is capped by both width and height. At 1080x1920 it is min(583.2, 825.6) =
        // 583.2, which is larger than cx = 540, so the outer ring runs past the left and right
        // edges.
        float radius = Math.min(w * 0.54f, h * 0.43f);

        // Three pale pulse rings.
        ringPaint.setAlpha(190);
        canvas.drawCircle(cx, cy, radius * 0.34f, ringPaint);
        canvas.drawCircle(cx, cy, radius * 0.67f, ringPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);

        // Soft conical sweep (one faint arc sector, no long spoke).
        long now = SystemClock.uptimeMillis();
        // Uptime modulo 5600 ms maps onto 0 to 360 degrees, one turn every 5.6 s. drawArc counts
        // from 3 o'clock, clockwise, so the -90 shift starts the turn at the top; a remainder of
        // 1400 gives 90 - 90 = 0, pointing right.
        float sweepStart = ((now % 5600L) / 5600f * 360f) - 90f;
        RectF bounds = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        // The sector is centered on sweepStart and spans 20 degrees either side; useCenter true
        // fills it as a pie slice back to the center.
        canvas.drawArc(bounds, sweepStart - 20f, 40f, true, sweepPaint);

        // Scattered marker dots on the rings.
        drawDot(canvas, cx, cy, radius * 0.34f, -48f, dp(3.2f));
        drawDot(canvas, cx, cy, radius * 0.67f, 58f, dp(3.8f));
        drawDot(canvas, cx, cy, radius * 0.67f, -23f, dp(2.7f));
        drawDot(canvas, cx, cy, radius, 122f, dp(2.6f));

        // Central lime marker that gently pulses.
        float pulse = 1f + (float) Math.sin(now / 330.0) * 0.16f;
        // pulse swings between 0.84 and 1.16 with a period of 2π·330 ≈ 2073 ms, so the center
        // dot's radius ranges from about 4.7 to 6.5 dp.
        canvas.drawCircle(cx, cy, dp(5.6f) * pulse, centerPaint);

        // The next frame is requested only while the view and its ancestors are visible; once
        // hidden, the animation waits for another draw.
        if (isShown()) postInvalidateOnAnimation();
    }

    /**
     * Uses the same angle convention as drawArc: 0 degrees points right, and positive values turn
     * clockwise because screen y grows downward.
     */
    private void drawDot(Canvas canvas, float cx, float cy, float distance, float degrees, float radius) {
        double angle = Math.toRadians(degrees);
        float x = cx + (float) Math.cos(angle) * distance;
        float y = cy + (float) Math.sin(angle) * distance;
        canvas.drawCircle(x, y, radius, dotPaint);
    }

    private float dp(float value) {
        // Converts dp to pixels with the current display density.
        return value * getResources().getDisplayMetrics().density;
    }
}
