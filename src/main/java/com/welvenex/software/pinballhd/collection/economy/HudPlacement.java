package com.welvenex.software.pinballhd.collection.economy;

/** Pure placement for the floating HUD: where its top goes, how far it is scaled and
 *  whether it fits at all. Kept free of views so the clamp can be unit-tested. */
final class HudPlacement {

    /** Smallest scale at which the HUD still counts as fitting. */
    static final float MIN_SCALE = 0.5f;

    /** Default HUD top as a fraction of the screen height. */
    static final float PHONE_TOP = 0.375f;

    final int top;
    final float scale;
    /** False when the free play area is too small for the HUD even at {@link #MIN_SCALE}.
     *  `top` is still a valid number in that case. */
    final boolean fits;

    private HudPlacement(int top, float scale, boolean fits) {
        this.top = top;
        this.scale = scale;
        this.fits = fits;
    }

    /** `freeTopFrac` and `bottomFrac` are the fractions of the screen height where the free play
     *  area begins and ends. Both are ignored unless `nativeLayout` is set; otherwise the HUD
     *  simply sits at {@link #PHONE_TOP}. */
    static HudPlacement place(int screenH, int hudH, boolean nativeLayout,
                              float freeTopFrac, float bottomFrac, int margin) {
        // Computed first because both the phone layout and the unscaled clamp below use it.
        int phoneTop = Math.round(screenH * PHONE_TOP);
        if (!nativeLayout) {
            return new HudPlacement(phoneTop, 1f, true);
        }
        int topLimit = Math.round(screenH * freeTopFrac) + margin;
        int bottomLimit = Math.round(screenH * bottomFrac) - margin;
        int space = bottomLimit - topLimit;
        // The returned top is topLimit even when space is zero or negative. For example, hudH 200
        // needs a space of at least 100.
        if (space <= 0 || hudH * MIN_SCALE > space) {
            // No room even at the minimum scale.
            return new HudPlacement(topLimit, MIN_SCALE, false);
        }
        // Otherwise the shrink branch gives a scale between MIN_SCALE and 1. For example, space
        // 300 and hudH 400 give 0.75.
        if (hudH <= space) {
            // Fits unscaled: keep the default top, clamped into the free area.
            int top = Math.min(phoneTop, bottomLimit - hudH);
            // Only phoneTop can fall above topLimit here, because hudH <= space keeps bottomLimit
            // - hudH >= topLimit.
            return new HudPlacement(Math.max(topLimit, top), 1f, true);
        }
        // Shrink to fill the free area.
        return new HudPlacement(topLimit, space / (float) hudH, true);
    }
}
