/*
 * Draws the bonus wheel, one equal slice per Catalog.WHEEL entry, and animates it to stop on a
 * chosen entry. Each entry is read as a kind and an amount: kind 1 is shown as balls, anything
 * else as tickets, and ticket amounts of 100 or more get the jackpot colours. spinTo drives the
 * rotation field through a ValueAnimator whose updates redraw the view, and onDraw offsets every
 * slice and label by that rotation, so slice i sits centred under the fixed top pointer whenever
 * the rotation equals minus i slices, modulo 360.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** The bonus wheel: draws the segments of {@code Catalog.WHEEL} and spins to a chosen one. */
final class WheelView extends View {

    private final Neon neon;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Path pointer = new Path();
    private float rotation;
    private ValueAnimator animator;

    private static final int TIX_COLORS[] = { 0xFF123A6B, 0xFF0F5A7A };
    private static final int PB_COLOR = 0xFF6B1257;
    private static final int JACKPOT_COLOR = 0xFF7A5A0F;

    WheelView(Context context, Neon neon) {
        super(context);
        this.neon = neon;
        line.setStyle(Paint.Style.STROKE);
        label.setTypeface(neon.face());
        label.setTextAlign(Paint.Align.CENTER);
        label.setColor(Neon.WHITE);
    }

    boolean spinning() { return animator != null && animator.isRunning(); }

    void spinTo(int index, Runnable onEnd) {
        int count = Catalog.WHEEL.length;
        float slice = 360f / count;
        // Five full turns plus the offset that brings the chosen segment under the pointer.
        float target = 1800f + (((-index * slice) - (rotation % 360f)) % 360f + 360f) % 360f;
        // Adds up to a quarter slice either way, so the stop looks natural but stays inside the
        // chosen slice.
        target += (float) (Math.random() - 0.5) * slice * 0.5f;
        // Starting from the rotation modulo 360 is the same on-screen angle, so there is no jump,
        // and values stay small over repeated spins.
        animator = ValueAnimator.ofFloat(rotation % 360f, rotation % 360f + target);
        animator.setDuration(3600);
        animator.setInterpolator(new DecelerateInterpolator(2.2f));
        animator.addUpdateListener(animation -> {
            rotation = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android's ValueAnimator also calls onAnimationEnd after cancel(), so stop() still
            // runs the callback.
            @Override public void onAnimationEnd(Animator animation) {
                if (onEnd != null) onEnd.run();
            }
        });
        animator.start();
    }

    void stop() { if (animator != null) animator.cancel(); }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // The 10-unit margin and 6-unit downward shift leave room for the pointer: its top edge, 8
        // units above the rim, stays at least 8 units inside the view.
        float radius = Math.min(w, h) / 2f - neon.u(10f);
        float cx = w / 2f, cy = h / 2f + neon.u(6f);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        int count = Catalog.WHEEL.length;
        float slice = 360f / count;

        for (int i = 0; i < count; i++) {
            int[] segment = Catalog.WHEEL[i];
            int color;
            if (segment[0] == 1) color = PB_COLOR;                       // ball
            else if (segment[1] >= 100) color = JACKPOT_COLOR;           // big prize
            else color = TIX_COLORS[i % 2];
            fill.setColor(color);
            // The -90 puts angle zero at the top, and subtracting half a slice centres slice i on
            // its own angle rather than starting it there.
            float start = rotation + i * slice - 90f - slice / 2f;
            canvas.drawArc(oval, start, slice, true, fill);
            // Colour and width are reset on every slice because the rim and hub drawing below
            // change the same paint on each pass.
            line.setColor(0x88FFFFFF);
            line.setStrokeWidth(Math.max(1, neon.u(1f)));
            canvas.drawArc(oval, start, slice, true, line);

            // Label, rotated along the radius it sits on.
            canvas.save();
            // Turning the canvas by the slice's centre angle lets the label be drawn straight
            // above the centre and land in the middle of its slice, reading outward.
            canvas.rotate(rotation + i * slice, cx, cy);
            label.setTextSize(neon.u(15f));
            String amount = String.valueOf(segment[1]);
            // Singular wording only for an amount of exactly one ball.
            String unit = segment[0] == 1 ? (segment[1] == 1 ? "BALL" : "BALLS") : "TIX";
            label.setColor(segment[0] == 1 ? 0xFFFFB3E6 : (segment[1] >= 100 ? Neon.GOLD : Neon.WHITE));
            canvas.drawText(amount, cx, cy - radius * 0.70f, label);
            label.setTextSize(neon.u(9f));
            canvas.drawText(unit, cx, cy - radius * 0.70f + neon.u(12f), label);
            canvas.restore();
        }

        // Rim and hub.
        line.setColor(Neon.CYAN);
        line.setStrokeWidth(Math.max(2, neon.u(3f)));
        canvas.drawCircle(cx, cy, radius, line);
        fill.setColor(0xFF0D1020);
        // The hub is filled, then outlined with the line paint still set to the cyan rim stroke.
        canvas.drawCircle(cx, cy, radius * 0.16f, fill);
        canvas.drawCircle(cx, cy, radius * 0.16f, line);

        // Pointer at the top.
        pointer.reset();
        // A downward triangle whose base is 8 units above the rim and whose tip reaches 14 units
        // inside it.
        pointer.moveTo(cx - neon.u(10f), cy - radius - neon.u(8f));
        pointer.lineTo(cx + neon.u(10f), cy - radius - neon.u(8f));
        pointer.lineTo(cx, cy - radius + neon.u(14f));
        pointer.close();
        fill.setColor(Neon.GOLD);
        canvas.drawPath(pointer, fill);
    }
}
