/*
 * Builds the menu's text views, backgrounds and layouts from one shared typeface and one size
 * unit, so every screen gets matching sizes and colours. The constructor loads the font and
 * derives the unit from the screen width; u() then turns any design size into pixels, and every
 * other helper sizes padding, corners, strokes and text through it. text() and button() use the
 * loaded font plus a glow, while plain() uses the system font without one. All created views use
 * the Context given at construction.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The menu's design language: dark panels, neon line work and a glowing label font,
 * with all sizes scaled from the screen width.
 */
final class Neon {

    static final int WHITE   = 0xFFFFFFFF;
    static final int CYAN    = 0xFF2BE4FF;
    static final int GREEN   = 0xFF33F07A;
    static final int MAGENTA = 0xFFFF3FB8;
    static final int GOLD    = 0xFFFFC83A;
    static final int RED     = 0xFFFF5A4F;
    static final int BLUE    = 0xFF3FA2FF;
    static final int DIM     = 0xFFB9C3D6;
    static final int PANEL   = 0xEE0D1020;
    static final int SCRIM   = 0xB3000000;

    private final Context context;
    private final Typeface face;
    private final float unit;

    Neon(Context context, int screenWidth) {
        this.context = context;
        Typeface loaded;
        try {
            loaded = Typeface.createFromAsset(context.getAssets(), "Res/fonts/welvenex.ttf");
        } catch (Exception ignored) {
            loaded = Typeface.DEFAULT_BOLD;
        }
        face = loaded;
        // Pixels per design unit is the width over 360, never below 1: 1080 px gives 3, so u(14)
        // is 42 px, while 320 px gives 0.89, clamped to 1.
        unit = Math.max(1f, screenWidth / 360f);
    }

    Context context() { return context; }

    /**
     * Rounds to the nearest pixel; at unit 1, u(1.6) is 2 and u(1.3) is 1.
     */
    int u(float dp) { return Math.round(dp * unit); }

    Typeface face() { return face; }

    TextView text(CharSequence value, float sizeDp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTypeface(face);
        view.setTextColor(color);
        // Sized in raw pixels because u() has already scaled it; a sp size would also apply
        // density and the user's font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(sizeDp));
        // Drops the font's extra top and bottom padding so labels sit tightly in rows and buttons.
        view.setIncludeFontPadding(false);
        glow(view, color);
        return view;
    }

    TextView plain(CharSequence value, float sizeDp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTypeface(Typeface.DEFAULT);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(sizeDp));
        return view;
    }

    void glow(TextView view, int color) {
        // The shadow-layer glow is applied only on API 28 and up; older devices show the text
        // without a halo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Keeps the colour's RGB and puts 0xAA in the alpha byte, so the halo is a translucent
            // copy of the text's own hue, centred by the zero offsets.
            int halo = (color & 0x00FFFFFF) | 0xAA000000;
            view.setShadowLayer(u(5f), 0, 0, halo);
        }
    }

    GradientDrawable panel(int stroke) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(PANEL);
        box.setCornerRadius(u(14f));
        // The outline width never drops below 2 px, however small the unit.
        box.setStroke(Math.max(2, u(1.6f)), stroke);
        return box;
    }

    GradientDrawable chip(int stroke) {
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xCC0D1020);
        box.setCornerRadius(u(18f));
        box.setStroke(Math.max(2, u(1.3f)), stroke);
        return box;
    }

    TextView button(CharSequence label, int color, float sizeDp) {
        // Label text is always white; the given colour only tints the background states.
        TextView view = text(label, sizeDp, WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(u(12f), u(8f), u(12f), u(8f));
        view.setBackground(buttonBackground(color));
        view.setClickable(true);
        view.setFocusable(true);
        return view;
    }

    /**
     * A StateListDrawable uses the first state set that matches, so disabled comes first, then
     * pressed, and the empty set, which matches anything, must stay last.
     */
    StateListDrawable buttonBackground(int color) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled }, fill(0xFF3A3F4C, 0xFF262A33, 0xFF555B6B));
        states.addState(new int[] { android.R.attr.state_pressed }, fill(darker(color, 0.55f), darker(color, 0.35f), WHITE));
        states.addState(new int[] {}, fill(darker(color, 0.85f), darker(color, 0.45f), color));
        return states;
    }

    private GradientDrawable fill(int top, int bottom, int stroke) {
        GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { top, bottom });
        box.setCornerRadius(u(16f));
        box.setStroke(Math.max(2, u(1.5f)), stroke);
        return box;
    }

    /**
     * Scales each RGB channel by the factor and keeps alpha, truncating: CYAN at 0.5 has channels
     * 43, 228, 255 and becomes 21, 114, 127.
     */
    static int darker(int color, float factor) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor),
                (int) (Color.blue(color) * factor));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    LinearLayout.LayoutParams fillWidth(float topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = u(topDp);
        return p;
    }

    LinearLayout.LayoutParams weight(float w) {
        // Zero width plus a weight makes LinearLayout share the row's spare width between children
        // in proportion to their weights.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w);
    }

    View divider(int color) {
        View v = new View(context);
        // Same alpha swap as the glow, with 0x55, giving a faint line in the given hue.
        v.setBackgroundColor((color & 0x00FFFFFF) | 0x55000000);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, u(1f)));
        p.topMargin = u(8f);
        p.bottomMargin = u(4f);
        v.setLayoutParams(p);
        return v;
    }
}
