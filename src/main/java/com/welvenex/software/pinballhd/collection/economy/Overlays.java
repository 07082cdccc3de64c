/*
 * Draws the collection's overlay UI: a full-size FrameLayout added on top of the host view holds a
 * wallet and table-of-the-day HUD, an in-game powerball button and 2X badge, fading stacked
 * toasts, and a stack of modal dialogs (store, table store, offer, trial-over, prize wheel). Every
 * screen reads its figures from host.eco() when it is built, and sends purchases, videos, spins
 * and table choices back through Host. Each dialog can carry a refresher, a full rebuild that
 * refreshAll runs after state changes, and a ticker, a light update that tick runs on the owner's
 * schedule. All view work happens on the main thread; toast and refreshAll repost themselves
 * there, while the other methods assume they are already on it.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The collection's neon HUD, in-game buttons, toasts and dialogs, built as
 * views inside the existing window.
 *
 * Modal lifecycle: each open dialog puts itself on a stack and the host is
 * told whenever one opens or closes. A dialog closes from its header close
 * button or the device Back key.
 */
final class Overlays {

    /**
     * Callbacks into the owner: the economy source, store and billing actions, rewarded videos,
     * wheel spins and table selection. modalOpened and modalClosed are each called once per dialog
     * opened and once per dialog closed, so the two calls always pair up.
     */
    interface Host {
        Economy eco();

        void selectTable(String id);

        /**
         * onBought is passed through unchanged and may be null, since productRow forwards its
         * afterBuy argument as given.
         */
        void buy(String sku, Runnable onBought);

        void buyPowerballs(int offerIndex);

        /**
         * placement is one of the AdsManager reward constants; onReward holds the grant to perform
         * once the video pays out.
         */
        void watchVideo(int placement, Runnable onReward);

        boolean videoReady(int placement);

        /**
         * The wheel view and result line are handed over so the host can animate the spin and
         * write the outcome into this dialog.
         */
        void spin(Economy.SpinKind kind, WheelView wheel, TextView resultLine);

        void usePowerball();

        String price(String sku);

        boolean storeAvailable();

        String storeStatus();

        String storeDiagnostics();

        void retryStore();

        void restorePurchases();

        boolean privacyRequired();

        void privacyOptions();

        void trialMenu(boolean continuing);

        void modalOpened();

        void modalClosed();
    }

    private final Activity activity;
    private final Host host;
    private final FrameLayout root;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Open dialogs in the order they were opened; the last element is the top one, which closeTop
     * and the Back key remove.
     */
    private final List<Modal> modals = new ArrayList<>();
    /**
     * Pairs of [status line, diagnostics line], one pair per storeProblem block built;
     * tickStatusLines rewrites them and drops pairs whose status line has left the window.
     */
    private final List<TextView[]> statusLines = new ArrayList<>();
    /**
     * Recreated on resize from the viewport's shorter side, so every size built through it
     * afterwards follows the new viewport; views made earlier keep their old sizes until they are
     * rebuilt.
     */
    private Neon neon;
    /**
     * Viewport size in pixels; every fractional placement below (0.47, 0.505, 0.60, 0.115, 0.22,
     * 0.86, 0.92) multiplies one of these two.
     */
    private int width;
    private int height;

    private LinearLayout hud;
    private TextView hudTix;
    private TextView hudPb;
    private TextView hudWheel;
    private TextView hudOffer;
    private TextView hudProgress;
    private LinearLayout hudTod;
    private TextView hudTodText;
    private TextView hudTodButton;
    /**
     * What the caller asked for through showHud; placeHud can still hide the view when it does not
     * fit, so resized restores visibility from this flag and not from the view's current state.
     */
    private boolean hudWanted;

    /** The menu's layout report, so the HUD can size and place itself to
     *  fit the gap between the menu and the play area. */
    private boolean menuLayoutKnown;
    /**
     * Fractions of the screen height, accepted by setMenuLayout only in the 0..1 range; with
     * menuLayoutKnown they go to HudPlacement.place, and playTop defaults to 1 until a layout is
     * reported.
     */
    private float menuBottom;
    private float playTop = 1f;

    private TextView badge2x;
    private TextView powerballButton;

    /**
     * Before the host has been laid out its size reads 0, so the first build falls back to the
     * display size; the layout listener corrects it once real bounds arrive.
     */
    Overlays(Activity activity, ViewGroup host, Host callbacks) {
        this.activity = activity;
        this.host = callbacks;
        width = host.getWidth() > 0 ? host.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        height = host.getHeight() > 0 ? host.getHeight()
                : activity.getResources().getDisplayMetrics().heightPixels;
        neon = new Neon(activity, Math.min(width, height));
        root = new FrameLayout(activity);
        // Left non-clickable so taps on empty parts of the overlay pass through to the game
        // beneath.
        root.setClickable(false);
        host.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // -1 appends; the HUD is added before the powerball button and badge, so those draw over
        // it, and toasts and dialogs added later draw over everything.
        buildHud(-1);
        buildInGame();
        // Only react to a changed size, and rebuild after the layout pass.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int w = r - l;
            int h = b - t;
            if (w > 0 && h > 0 && (w != width || h != height)) {
                // Posting moves the rebuild out of the current layout pass, where changing layout
                // params would be unsafe; several passes can post for the same size, which resized
                // filters out.
                main.post(() -> resized(w, h));
            }
        });
    }

    /** Rebuild the HUD-side overlays for the live viewport. */
    private void resized(int w, int h) {
        // Checked again because a posted call can run after an earlier one already applied this
        // size; e.g. two layout passes at 1080x1920 post twice and the second returns here.
        if (w <= 0 || h <= 0 || (w == width && h == height)) {
            return;
        }
        width = w;
        height = h;
        neon = new Neon(activity, Math.min(width, height));
        // Rebuild the HUD panel (child index is preserved) and restore
        // visibility by the current state.
        int at = root.indexOfChild(hud);
        root.removeView(hud);
        buildHud(at);
        if (hudWanted) {
            showHud(true);
        }
        // The powerball button and badge are not rebuilt, only moved and resized to the new
        // viewport.
        FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) powerballButton.getLayoutParams();
        placePowerballButton(plp);
        powerballButton.setLayoutParams(plp);
        FrameLayout.LayoutParams blp = (FrameLayout.LayoutParams) badge2x.getLayoutParams();
        blp.topMargin = Math.round(height * 0.115f);
        badge2x.setLayoutParams(blp);
    }

    /** The menu announced its panel layout: where the HUD may sit. */
    void setMenuLayout(float panelTopY, float panelBottomY, float lockButtonTopY, float totalHeight) {
        if (!(totalHeight > panelBottomY) || totalHeight > 1f || panelBottomY < 0f) {
            return;
        }
        menuLayoutKnown = true;
        menuBottom = panelBottomY;
        playTop = totalHeight;
        // A hidden HUD is left alone; the next showHud(true) refreshes and places it with these
        // values.
        if (hudWanted) {
            refreshHud();
        }
    }

    /**
     * Only unhooks the overlay from its parent; open dialogs stay on the stack and neither their
     * onClose nor host.modalClosed runs.
     */
    void detach() {
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
    }

    boolean modalOpen() {
        return !modals.isEmpty();
    }

    /**
     * Returns true when Back closed the top dialog, false when none is open so the caller can
     * handle Back itself.
     */
    boolean handleBack() {
        if (modals.isEmpty()) {
            return false;
        }
        closeTop();
        return true;
    }

    /* ---- HUD: wallet + today's table ---- */

    private void buildHud(int index) {
        // Builds every HUD piece with empty text (wallet chips, spin progress, wheel and offer
        // buttons, table-of-the-day box); refreshHud supplies the text, and the view starts GONE.
        hud = neon.column();
        hud.setPadding(neon.u(8), neon.u(8), neon.u(8), neon.u(8));
        hud.setBackground(neon.panel(Neon.CYAN));
        LinearLayout row = neon.row();
        hudTix = neon.text("", 15, Neon.GOLD);
        hudPb = neon.text("", 15, Neon.MAGENTA);
        hudTix.setGravity(Gravity.CENTER);
        hudPb.setGravity(Gravity.CENTER);
        hudTix.setBackground(neon.chip(Neon.GOLD));
        hudPb.setBackground(neon.chip(Neon.MAGENTA));
        hudTix.setPadding(neon.u(6), neon.u(5), neon.u(6), neon.u(5));
        hudPb.setPadding(neon.u(6), neon.u(5), neon.u(6), neon.u(5));
        LinearLayout.LayoutParams l1 = neon.weight(1f);
        LinearLayout.LayoutParams l2 = neon.weight(1f);
        l2.leftMargin = neon.u(6);
        row.addView(hudTix, l1);
        row.addView(hudPb, l2);
        hud.addView(row, neon.fillWidth(0));
        hudProgress = neon.plain("", 10, Neon.DIM);
        hudProgress.setGravity(Gravity.CENTER);
        hud.addView(hudProgress, neon.fillWidth(4));

        hudWheel = neon.button("", Neon.MAGENTA, 13);
        hudWheel.setOnClickListener(v -> showWheel());
        hud.addView(hudWheel, neon.fillWidth(8));

        hudOffer = neon.button("", Neon.GOLD, 12);
        hudOffer.setOnClickListener(v -> showOffer());
        hud.addView(hudOffer, neon.fillWidth(8));

        hudTod = neon.column();
        hudTod.setBackground(neon.chip(Neon.GREEN));
        hudTod.setPadding(neon.u(8), neon.u(6), neon.u(8), neon.u(8));
        TextView todTitle = neon.text("TABLE OF THE DAY", 10, Neon.GREEN);
        todTitle.setGravity(Gravity.CENTER);
        hudTod.addView(todTitle, neon.fillWidth(0));
        hudTodText = neon.text("", 12, Neon.WHITE);
        hudTodText.setGravity(Gravity.CENTER);
        hudTod.addView(hudTodText, neon.fillWidth(4));
        hudTodButton = neon.button("", Neon.GREEN, 11);
        hudTod.addView(hudTodButton, neon.fillWidth(6));
        hud.addView(hudTod, neon.fillWidth(8));

        // Right half of the screen until placeHud positions it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(width * 0.47f), FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Math.round(width * 0.505f);
        lp.topMargin = Math.round(height * HudPlacement.PHONE_TOP);
        root.addView(hud, index, lp);
        hud.setVisibility(View.GONE);
        // Swallow touches so they do not reach the views beneath.
        hud.setOnTouchListener((v, e) -> true);
    }

    /**
     * Showing also refreshes, which ends in placeHud and may hide the HUD again if it does not
     * fit.
     */
    void showHud(boolean wanted) {
        hudWanted = wanted;
        hud.setVisibility(wanted ? View.VISIBLE : View.GONE);
        if (wanted) {
            refreshHud();
        }
    }

    boolean hudShown() {
        return hudWanted;
    }

    /** Fit the HUD between the menu's bottom and the play area's top;
     *  hide the optional pieces if it does not fit, then scale it to the
     *  placement. */
    private void placeHud() {
        int w = Math.round(width * 0.47f);
        int margin = neon.u(6);
        int h = measureHud(w);
        HudPlacement p = HudPlacement.place(height, h, menuLayoutKnown, menuBottom, playTop, margin);
        if (!p.fits) {
            if (hudProgress.getVisibility() != View.GONE) {
                hudProgress.setVisibility(View.GONE);
            }
            if (hudTod.getVisibility() != View.GONE) {
                hudTod.setVisibility(View.GONE);
            }
            h = measureHud(w);
            p = HudPlacement.place(height, h, menuLayoutKnown, menuBottom, playTop, margin);
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) hud.getLayoutParams();
        int leftMargin = Math.round(width * 0.505f);
        // Layout params are only reapplied when something changed, because setLayoutParams
        // requests a new layout and tick calls this over and over.
        if (lp.width != w || lp.height != h || lp.leftMargin != leftMargin || lp.topMargin != p.top) {
            lp.width = w;
            lp.height = h;
            lp.leftMargin = leftMargin;
            lp.topMargin = p.top;
            hud.setLayoutParams(lp);
        }
        // Scale about the right edge so the HUD's right margin is kept.
        hud.setPivotX(w);
        hud.setPivotY(0f);
        hud.setScaleX(p.scale);
        hud.setScaleY(p.scale);
        // Stays GONE when even the reduced HUD does not fit, though hudWanted remains true.
        hud.setVisibility(hudWanted && p.fits ? View.VISIBLE : View.GONE);
    }

    /**
     * Exact width with unbounded height yields the HUD's natural height at that width, whatever
     * its current layout params say.
     */
    private int measureHud(int width) {
        hud.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return hud.getMeasuredHeight();
    }

    /**
     * Reads fresh state on every call from showHud, tick, refreshAll and setMenuLayout, and ends
     * with placeHud because new text can change the HUD's height.
     */
    void refreshHud() {
        Economy eco = host.eco();
        EconomyState st = eco.state();
        hudTix.setText(st.tix + " TIX");
        hudPb.setText(st.powerballs + " PB");
        // Made visible again on every refresh, undoing placeHud's trimming, so the fit is tested
        // anew with all pieces.
        hudProgress.setVisibility(View.VISIBLE);
        hudProgress.setText(st.spinProgress + "/20 tickets to a free spin");

        // Banked spins and the ready free spin add up; e.g. 2 banked plus a ready free spin shows
        // "3 FREE SPINS", while 1 banked and no free spin shows "FREE SPIN".
        if (st.bankedSpins > 0 || eco.freeSpinReady()) {
            int spins = st.bankedSpins + (eco.freeSpinReady() ? 1 : 0);
            hudWheel.setText(spins > 1 ? "PRIZE WHEEL: " + spins + " FREE SPINS" : "PRIZE WHEEL: FREE SPIN");
        } else {
            hudWheel.setText("FREE SPIN IN " + Economy.clock(eco.freeSpinRemainingMs()));
        }

        if (eco.offerActive()) {
            hudOffer.setVisibility(View.VISIBLE);
            hudOffer.setText("SPECIAL OFFER " + Economy.clock(eco.offerRemainingMs()));
        } else {
            hudOffer.setVisibility(View.GONE);
        }

        // An empty id means there is no table of the day, and the whole box is hidden.
        String tod = eco.todayTable();
        if (tod.isEmpty()) {
            hudTod.setVisibility(View.GONE);
        } else {
            hudTod.setVisibility(View.VISIBLE);
            Catalog.Table t = Catalog.table(tod);
            int left = eco.todTriesLeft();
            Economy.Status status = eco.status(tod);
            // Three cases: free games remain on today's table; they are used up but a video bonus
            // game is available; or neither, where the button still opens the table.
            if (status == Economy.Status.TOD) {
                // With no tries left on the table currently in play the line reads "game in
                // progress"; otherwise e.g. 1 gives "1 free game left" and 3 gives "3 free games
                // left".
                String lefts = tod.equals(st.todActiveTable) && left == 0
                        ? "game in progress"
                        : left + (left == 1 ? " free game left" : " free games left");
                hudTodText.setText(t.title + "\n" + lefts);
                hudTodButton.setText("PLAY " + t.title.toUpperCase(Locale.US));
                hudTodButton.setEnabled(true);
                // Listeners are replaced on every refresh, so each captures the current table id.
                hudTodButton.setOnClickListener(v -> host.selectTable(tod));
            } else if (eco.todBonusAvailable()) {
                hudTodText.setText(t.title + "\nno free games left today");
                // Offer a video for one more game.
                boolean ready = host.videoReady(AdsManager.REWARD_TOD);
                hudTodButton.setText(ready ? "WATCH A VIDEO: +1 GAME" : "VIDEO NOT READY YET");
                hudTodButton.setEnabled(ready);
                // After the video pays out the bonus try is granted, announced and the table
                // opened, in that order.
                hudTodButton.setOnClickListener(v -> host.watchVideo(AdsManager.REWARD_TOD, () -> {
                    host.eco().grantTodBonusTry();
                    toast("One more free game on " + t.title + "!");
                    host.selectTable(tod);
                }));
            } else {
                hudTodText.setText(t.title + "\nnew table tomorrow");
                hudTodButton.setText("TRY " + t.title.toUpperCase(Locale.US));
                hudTodButton.setEnabled(true);
                hudTodButton.setOnClickListener(v -> host.selectTable(tod));
            }
        }
        placeHud();
    }

    /**
     * Callable from any thread; off the main thread it reposts itself. It iterates a copy because
     * a refresher may close its own dialog (fillOffer does so once the offer has ended), and the
     * contains check skips dialogs already closed during the loop.
     */
    void refreshAll() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::refreshAll);
            return;
        }
        if (hudShown()) {
            refreshHud();
        }
        for (Modal m : new ArrayList<>(modals)) {
            if (m.refresher != null && modals.contains(m)) {
                m.refresher.run();
            }
        }
    }

    /* ---- in-game elements ---- */

    private void buildInGame() {
        powerballButton = neon.button("", Neon.MAGENTA, 15);
        powerballButton.setOnClickListener(v -> host.usePowerball());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                0, FrameLayout.LayoutParams.WRAP_CONTENT);
        placePowerballButton(lp);
        root.addView(powerballButton, lp);
        powerballButton.setVisibility(View.GONE);

        badge2x = neon.text("2X POWERBALL", 16, Neon.MAGENTA);
        badge2x.setBackground(neon.chip(Neon.MAGENTA));
        badge2x.setPadding(neon.u(12), neon.u(5), neon.u(12), neon.u(5));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bl.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        bl.topMargin = Math.round(height * 0.115f);
        root.addView(badge2x, bl);
        badge2x.setVisibility(View.GONE);
    }

    // Left-aligned, in the lower part of the screen.
    private void placePowerballButton(FrameLayout.LayoutParams lp) {
        lp.width = Math.round(width * 0.5f);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = Math.round(width * 0.05f);
        lp.topMargin = Math.round(height * 0.60f);
    }

    /**
     * E.g. lastBall with 3 owned shows "LAST BALL!\nUSE POWERBALL (3)" on gold; none owned shows
     * "GET POWERBALLS" on magenta. Either way a tap goes to host.usePowerball.
     */
    void showPowerballButton(boolean lastBall, int owned) {
        String s = owned > 0 ? "USE POWERBALL (" + owned + ")" : "GET POWERBALLS";
        powerballButton.setText(lastBall ? "LAST BALL!\n" + s : s);
        powerballButton.setBackground(neon.buttonBackground(lastBall ? Neon.GOLD : Neon.MAGENTA));
        powerballButton.setVisibility(View.VISIBLE);
    }

    void hidePowerballButton() {
        powerballButton.setVisibility(View.GONE);
    }

    void show2x(boolean show) {
        badge2x.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A null or empty message shows nothing.
     */
    void toast(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> toast(message));
            return;
        }
        TextView t = neon.text(message, 14, Neon.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setBackground(neon.chip(Neon.CYAN));
        t.setPadding(neon.u(14), neon.u(8), neon.u(14), neon.u(8));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(width * 0.86f), FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Stack below any toasts still showing.
        int slot = nextToastSlot();
        // Each slot drops the toast one fixed step lower; slot 0 sits at 22% of the height.
        lp.topMargin = Math.round(height * 0.22f) + slot * neon.u(46);
        root.addView(t, lp);
        // The tag, the toast's slot, is what nextToastSlot looks for.
        t.setTag(slot);
        // Fades out after 2.6 seconds over 0.6 seconds, then is removed, which frees its slot.
        t.animate().alpha(0f).setStartDelay(2600).setDuration(600)
                .withEndAction(() -> root.removeView(t)).start();
    }

    // The slot below the lowest toast still showing; a count would reuse the slot of a newer toast
    // once an older one has gone.
    private int nextToastSlot() {
        int n = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i).getTag() instanceof Integer) {
                n = Math.max(n, (Integer) root.getChildAt(i).getTag() + 1);
            }
        }
        return n;
    }

    /* ---- modals ---- */

    private static final class Modal {
        final FrameLayout view;
        final Runnable onClose;
        Runnable refresher;
        Runnable ticker;

        Modal(FrameLayout view, Runnable onClose) {
            this.view = view;
            this.onClose = onClose;
        }
    }

    /**
     * Wraps the content in a card inside a ScrollView on a full-screen scrim, so tall dialogs
     * scroll. The Modal is returned before the caller fills the content, so close buttons can
     * capture it and refresher and ticker can be set afterwards.
     */
    private Modal openModal(View content, int accent, Runnable onClose) {
        FrameLayout scrim = new FrameLayout(activity);
        scrim.setBackgroundColor(Neon.SCRIM);
        // The scrim takes every touch, so taps outside the card neither close the dialog nor reach
        // the HUD or game beneath.
        scrim.setClickable(true);
        scrim.setOnTouchListener((v, e) -> true);

        LinearLayout card = neon.column();
        card.setBackground(neon.panel(accent));
        card.setPadding(neon.u(14), neon.u(12), neon.u(14), neon.u(14));
        card.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(card);

        // All dialogs share the same width cap.
        int cap = neon.u(340);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                Math.round(Math.min(width * 0.92f, cap)),
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        cp.topMargin = neon.u(16);
        cp.bottomMargin = neon.u(16);
        scrim.addView(scroll, cp);

        // Only the header close glyph and the device Back key can close a
        // dialog.
        root.addView(scrim, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Modal modal = new Modal(scrim, onClose);
        modals.add(modal);
        host.modalOpened();
        return modal;
    }

    /**
     * The removal test makes a second close of the same dialog do nothing, so onClose and
     * modalClosed run once; e.g. the offer ticker closing on expiry followed by a NOT NOW tap. Any
     * dialog can be closed, not only the top one, and the order is view removed, onClose, then
     * host.modalClosed.
     */
    private void close(Modal modal) {
        if (!modals.remove(modal)) {
            return;
        }
        root.removeView(modal.view);
        if (modal.onClose != null) {
            modal.onClose.run();
        }
        host.modalClosed();
    }

    void closeTop() {
        if (!modals.isEmpty()) {
            close(modals.get(modals.size() - 1));
        }
    }

    /**
     * Each pass shrinks the stack by one, so the loop ends; dialogs close top first.
     */
    void closeAll() {
        while (!modals.isEmpty()) {
            closeTop();
        }
    }

    /* ---- shared pieces ---- */

    private View header(String title, int color, Runnable onClose) {
        LinearLayout row = neon.row();
        TextView t = neon.text(title, 19, color);
        row.addView(t, neon.weight(1));
        TextView close = neon.button("X", Neon.RED, 13);
        close.setPadding(neon.u(10), neon.u(4), neon.u(10), neon.u(4));
        close.setOnClickListener(v -> onClose.run());
        row.addView(close, neon.wrap());
        return row;
    }

    /**
     * A snapshot taken when the dialog is built; it changes only when the dialog rebuilds.
     */
    private View walletLine() {
        EconomyState st = host.eco().state();
        TextView line = neon.text("You have " + st.tix + " tickets and "
                + st.powerballs + " powerballs", 11, Neon.DIM);
        line.setGravity(Gravity.CENTER);
        return line;
    }

    /**
     * Owned products show a disabled OWNED button; otherwise the host's price is shown, or "..."
     * while it returns null. afterBuy may be null and is passed to host.buy as is.
     */
    private View productRow(String title, String blurb, String tag, String sku,
                            boolean owned, Runnable afterBuy) {
        LinearLayout row = neon.row();
        row.setPadding(0, neon.u(6), 0, neon.u(2));
        LinearLayout col = neon.column();
        col.addView(neon.text(title, 13, Neon.WHITE));
        if (!TextUtils.isEmpty(blurb)) {
            col.addView(neon.plain(blurb, 10, Neon.DIM));
        }
        if (!TextUtils.isEmpty(tag)) {
            TextView t = neon.text(tag, 9, Neon.GREEN);
            t.setBackground(neon.chip(Neon.GREEN));
            t.setPadding(neon.u(6), neon.u(2), neon.u(6), neon.u(2));
            LinearLayout.LayoutParams tl = neon.wrap();
            tl.topMargin = neon.u(3);
            col.addView(t, tl);
        }
        row.addView(col, neon.weight(1));
        TextView action;
        if (owned) {
            action = neon.button("OWNED", Neon.BLUE, 11);
            action.setEnabled(false);
        } else {
            String price = host.price(sku);
            action = neon.button(price == null ? "..." : price, Neon.GREEN, 12);
            action.setOnClickListener(v -> host.buy(sku, afterBuy));
        }
        LinearLayout.LayoutParams bl = neon.wrap();
        bl.leftMargin = neon.u(8);
        row.addView(action, bl);
        return row;
    }

    private View sectionTitle(String title, int color) {
        TextView t = neon.text(title, 14, color);
        t.setLayoutParams(neon.fillWidth(10));
        return t;
    }

    // Live Play Billing status plus retry; the status lines are kept so the
    // tick can update them while they are attached.
    private View storeProblem() {
        LinearLayout warning = neon.column();
        warning.setPadding(0, neon.u(6), 0, 0);
        warning.addView(neon.plain("The store can't reach Google Play right now. "
                + "Check your connection and that you're signed in to Google Play, "
                + "then try again.", 11, Neon.RED));
        LinearLayout status = neon.row();
        status.setPadding(0, neon.u(4), 0, 0);
        TextView line = neon.plain("Google Play: " + host.storeStatus(), 9, Neon.DIM);
        status.addView(line, neon.weight(1));
        TextView retry = neon.button("TRY AGAIN", Neon.BLUE, 10);
        retry.setOnClickListener(v -> host.retryStore());
        LinearLayout.LayoutParams rl = neon.wrap();
        rl.leftMargin = neon.u(8);
        status.addView(retry, rl);
        warning.addView(status, neon.fillWidth(0));
        TextView diag = neon.plain(host.storeDiagnostics(), 8, Neon.DIM);
        warning.addView(diag, neon.fillWidth(2));
        statusLines.add(new TextView[]{line, diag});
        return warning;
    }

    /**
     * A rebuild clears the dialog body and closing removes the scrim, so old status lines leave
     * the window and are dropped here instead of being updated.
     */
    private void tickStatusLines() {
        for (Iterator<TextView[]> it = statusLines.iterator(); it.hasNext();) {
            TextView[] pair = it.next();
            if (!pair[0].isAttachedToWindow()) {
                it.remove();
                continue;
            }
            pair[0].setText("Google Play: " + host.storeStatus());
            pair[1].setText(host.storeDiagnostics());
        }
    }

    /* ---- store ---- */

    void showStore(String section, Runnable onClose) {
        LinearLayout body = neon.column();
        Modal[] ref = new Modal[1];
        TextView[] offerLine = new TextView[1];
        // The dialog is opened before it is filled because the header's close action needs the
        // Modal.
        ref[0] = openModal(body, Neon.CYAN, onClose);
        ref[0].refresher = () -> offerLine[0] = fillStore(body, ref[0], section);
        ref[0].ticker = () -> {
            if (offerLine[0] != null) {
                offerLine[0].setText("SPECIAL OFFER  "
                        + Economy.clock(host.eco().offerRemainingMs()));
            }
        };
        offerLine[0] = fillStore(body, ref[0], section);
    }

    /** Returns the live offer line (for the countdown ticker). */
    private TextView fillStore(LinearLayout body, Modal modal, String section) {
        body.removeAllViews();
        Economy eco = host.eco();
        body.addView(header("STORE", Neon.CYAN, () -> close(modal)));
        body.addView(walletLine(), neon.fillWidth(4));
        if (!host.storeAvailable()) {
            body.addView(storeProblem());
        }

        // Only the exact value "powerballs" moves that section to the top; any other value, null
        // included, keeps it near the bottom.
        boolean powerballsFirst = "powerballs".equals(section);

        if (powerballsFirst) {
            addPowerballSection(body, eco);
            body.addView(neon.divider(Neon.CYAN));
        }

        // Special offer, only while live.
        TextView offerLine = null;
        if (eco.offerActive()) {
            offerLine = (TextView) sectionTitle("SPECIAL OFFER  "
                    + Economy.clock(eco.offerRemainingMs()), Neon.GOLD);
            body.addView(offerLine);
            body.addView(productRow("Arcade Promo",
                    "All tables, 50 tickets, 10 powerballs, no ads",
                    "REMOVES ADS", "promo_arcade", eco.state().promoBought, null));
            body.addView(neon.divider(Neon.GOLD));
        }

        body.addView(sectionTitle("TABLES", Neon.GREEN));
        body.addView(productRow("All 10 paid tables", "Great value", "REMOVES ADS",
                "all_paid_tables", ownsAll(Catalog.tablesFor("all_paid_tables")), null));
        // BUNDLE_TITLES is read by position in the order BUNDLES yields its keys, so the two must
        // list bundles in the same order.
        int b = 0;
        for (String sku : Catalog.BUNDLES.keySet()) {
            body.addView(productRow(Catalog.BUNDLE_TITLES[b++],
                    titles(Catalog.BUNDLES.get(sku)), "REMOVES ADS", sku,
                    ownsAll(Catalog.BUNDLES.get(sku)), null));
        }
        body.addView(neon.plain("Single tables: pick a table in the menu, then BUY.",
                10, Neon.DIM), neon.fillWidth(4));

        body.addView(neon.divider(Neon.CYAN));
        body.addView(sectionTitle("TICKETS", Neon.GOLD));
        for (String sku : Catalog.TIX_PACKS.keySet()) {
            body.addView(productRow(Catalog.TIX_PACK_TITLES.get(sku),
                    Catalog.TIX_PACKS.get(sku) + " tickets", null, sku, false, null));
        }

        if (!powerballsFirst) {
            body.addView(neon.divider(Neon.CYAN));
            addPowerballSection(body, eco);
        }

        body.addView(neon.divider(Neon.CYAN));
        LinearLayout footer = neon.row();
        TextView restore = neon.button("RESTORE PURCHASES", Neon.BLUE, 10);
        restore.setOnClickListener(v -> host.restorePurchases());
        footer.addView(restore, neon.weight(1));
        // The privacy button is added only when the host reports it is required; otherwise restore
        // fills the footer alone.
        if (host.privacyRequired()) {
            TextView privacy = neon.button("PRIVACY CHOICES", Neon.BLUE, 10);
            privacy.setOnClickListener(v -> host.privacyOptions());
            LinearLayout.LayoutParams pl = neon.weight(1);
            pl.leftMargin = neon.u(8);
            footer.addView(privacy, pl);
        }
        body.addView(footer, neon.fillWidth(6));
        return offerLine;
    }

    /**
     * POWERBALL_OFFERS[i][1] is the ticket price; the button is disabled when the wallet is below
     * it (e.g. a 30-ticket offer with 25 tickets), and the tap passes the offer's index to the
     * host.
     */
    private void addPowerballSection(LinearLayout body, Economy eco) {
        body.addView(sectionTitle("POWERBALLS", Neon.MAGENTA));
        body.addView(neon.plain("Powerballs score double points while they are in play.",
                10, Neon.DIM));
        for (int i = 0; i < Catalog.POWERBALL_OFFERS.length; i++) {
            LinearLayout row = neon.row();
            row.setPadding(0, neon.u(6), 0, neon.u(2));
            row.addView(neon.text(Catalog.POWERBALL_TITLES[i], 13, Neon.WHITE), neon.weight(1));
            TextView buy = neon.button(Catalog.POWERBALL_OFFERS[i][1] + " TIX", Neon.MAGENTA, 12);
            boolean canAfford = eco.state().tix >= Catalog.POWERBALL_OFFERS[i][1];
            buy.setEnabled(canAfford);
            int idx = i;
            buy.setOnClickListener(v -> host.buyPowerballs(idx));
            row.addView(buy, neon.wrap());
            body.addView(row);
        }
    }

    /**
     * An empty list counts as owning everything and returns true.
     */
    private boolean ownsAll(List<String> skus) {
        for (String s : skus) {
            if (!host.eco().owns(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins table titles with ", "; e.g. two skus give "A, B", and an empty list gives "".
     */
    private static String titles(List<String> skus) {
        StringBuilder s = new StringBuilder();
        for (String sku : skus) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(Catalog.table(sku).title);
        }
        return s.toString();
    }

    /**
     * Has a refresher but no ticker, as nothing on it counts down.
     */
    void showTableStore(String tableId, Runnable onFreePlay, Runnable onClose) {
        LinearLayout body = neon.column();
        Modal[] ref = new Modal[1];
        ref[0] = openModal(body, Neon.GREEN, onClose);
        ref[0].refresher = () -> fillTableStore(body, ref[0], tableId, onFreePlay);
        fillTableStore(body, ref[0], tableId, onFreePlay);
    }

    /**
     * afterBuy closes this dialog and then runs onFreePlay. Only products that include this table
     * get it: the single table, bundles containing it and the all-tables pack; other bundles pass
     * null and stay open after a purchase.
     */
    private void fillTableStore(LinearLayout body, Modal modal, String tableId,
                                Runnable onFreePlay) {
        body.removeAllViews();
        Catalog.Table t = Catalog.table(tableId);
        body.addView(header("TABLE STORE", Neon.GREEN, () -> close(modal)));
        if (!host.storeAvailable()) {
            body.addView(storeProblem());
        }
        Runnable afterBuy = () -> {
            close(modal);
            if (onFreePlay != null) {
                onFreePlay.run();
            }
        };
        body.addView(productRow(t.title, "Get access to all challenges", "REMOVES ADS",
                t.sku(), host.eco().owns(tableId), afterBuy));
        int b = 0;
        for (String sku : Catalog.BUNDLES.keySet()) {
            List<String> items = Catalog.BUNDLES.get(sku);
            body.addView(productRow(Catalog.BUNDLE_TITLES[b++], titles(items),
                    "REMOVES ADS", sku, ownsAll(items),
                    items.contains(tableId) ? afterBuy : null));
        }
        body.addView(productRow("All 10 paid tables", "Great value", "REMOVES ADS",
                "all_paid_tables", ownsAll(Catalog.tablesFor("all_paid_tables")), afterBuy));
    }

    /* ---- offer + trial ---- */

    void showOffer() {
        if (!host.eco().offerActive()) {
            return;
        }
        LinearLayout body = neon.column();
        Modal[] ref = new Modal[1];
        TextView[] timeLeft = new TextView[1];
        ref[0] = openModal(body, Neon.GOLD, null);
        ref[0].refresher = () -> timeLeft[0] = fillOffer(body, ref[0]);
        // The ticker closes the dialog as soon as the offer ends, before updating any countdown.
        ref[0].ticker = () -> {
            if (!host.eco().offerActive()) {
                close(ref[0]);
                return;
            }
            if (timeLeft[0] != null) {
                timeLeft[0].setText("Expires in "
                        + Economy.clock(host.eco().offerRemainingMs()));
            }
        };
        timeLeft[0] = fillOffer(body, ref[0]);
    }

    /**
     * Returns null after closing when the offer has already ended, as refreshAll can call this
     * after expiry.
     */
    private TextView fillOffer(LinearLayout body, Modal modal) {
        body.removeAllViews();
        Economy eco = host.eco();
        if (!eco.offerActive()) {
            close(modal);
            return null;
        }
        body.addView(header("ARCADE PROMO", Neon.GOLD, () -> close(modal)));
        TextView timeLeft = neon.text("Expires in "
                + Economy.clock(eco.offerRemainingMs()), 12, Neon.DIM);
        body.addView(timeLeft, neon.fillWidth(2));
        for (String line : new String[]{"ALL TABLES", "50 TICKETS", "10 POWERBALLS", "NO ADS"}) {
            TextView t = neon.text(line, 17, Neon.WHITE);
            t.setGravity(Gravity.CENTER);
            body.addView(t, neon.fillWidth(6));
        }
        String price = host.price("promo_arcade");
        TextView buy = neon.button(price != null ? "GET IT FOR " + price : "GET IT ...", Neon.GOLD, 15);
        // A completed purchase closes the dialog through the Modal captured here.
        buy.setOnClickListener(v -> host.buy("promo_arcade", () -> close(modal)));
        body.addView(buy, neon.fillWidth(12));
        if (!host.storeAvailable()) {
            body.addView(storeProblem());
        }
        TextView later = neon.button("NOT NOW", Neon.BLUE, 11);
        later.setOnClickListener(v -> close(modal));
        body.addView(later, neon.fillWidth(8));
        return timeLeft;
    }

    /**
     * Has no header, so only MENU and Back close it. Closing without a purchase calls
     * host.trialMenu(continuing); after a purchase the bought flag suppresses that call.
     */
    void showTrialOver(String tableId, boolean continuing, Runnable onPurchased) {
        LinearLayout body = neon.column();
        Modal[] ref = new Modal[1];
        boolean[] bought = {false};
        ref[0] = openModal(body, Neon.GREEN, () -> {
            if (!bought[0]) {
                host.trialMenu(continuing);
            }
        });
        Catalog.Table t = Catalog.table(tableId);
        TextView title = neon.text("TIMED TRIAL OVER", 19, Neon.GREEN);
        title.setGravity(Gravity.CENTER);
        body.addView(title, neon.fillWidth(0));
        TextView msg = neon.text("Thanks for trying " + t.title + ".\n"
                + (continuing ? "Purchase the table to continue your game." : "Purchase the table to play it any time."), 13, Neon.WHITE);
        msg.setGravity(Gravity.CENTER);
        body.addView(msg, neon.fillWidth(10));
        TextView buy = neon.button("PURCHASE", Neon.GREEN, 15);
        // PURCHASE stacks the table store on top. Its callback, run after that store closes
        // itself, checks ownership again before marking bought, closing this dialog and running
        // onPurchased, so a bundle that lacks this table leaves the trial dialog open.
        buy.setOnClickListener(v -> showTableStore(tableId, () -> {
            if (host.eco().owns(tableId)) {
                bought[0] = true;
                close(ref[0]);
                if (onPurchased != null) {
                    onPurchased.run();
                }
            }
        }, null));
        body.addView(buy, neon.fillWidth(14));
        TextView menu = neon.button("MENU", Neon.BLUE, 13);
        menu.setOnClickListener(v -> close(ref[0]));
        body.addView(menu, neon.fillWidth(8));
    }

    /* ---- wheel ---- */

    void showWheel() {
        LinearLayout body = neon.column();
        Modal[] ref = new Modal[1];
        WheelView wheel = new WheelView(activity, neon);
        TextView resultLine = neon.text("", 14, Neon.GOLD);
        resultLine.setGravity(Gravity.CENTER);
        ref[0] = openModal(body, Neon.MAGENTA, wheel::stop);
        body.addView(header("PRIZE WHEEL", Neon.MAGENTA, () -> {
            if (!wheel.spinning()) {
                close(ref[0]);
            }
        }));
        // Kept in a field so fillWheelButtons can rewrite the wallet after each spin.
        body.addView(walletLineHolder(body), neon.fillWidth(4));
        body.addView(wheel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(Math.min(width * 0.78f, neon.u(290)))));
        body.addView(resultLine, neon.fillWidth(4));

        LinearLayout buttons = neon.column();
        body.addView(buttons, neon.fillWidth(6));

        // The odds text is built once and only toggled between shown and hidden by the ODDS
        // button.
        TextView oddsText = neon.plain(oddsText(), 10, Neon.DIM);
        oddsText.setVisibility(View.GONE);
        TextView oddsButton = neon.button("ODDS", Neon.BLUE, 10);
        oddsButton.setOnClickListener(v -> oddsText.setVisibility(
                oddsText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        body.addView(oddsButton, neon.fillWidth(8));
        body.addView(oddsText, neon.fillWidth(4));

        TextView[] freeSpinLabel = new TextView[1];
        // Nothing is rebuilt while the wheel spins; afterwards the buttons
        // rebuild once the free spin is ready, otherwise the countdown ticks.
        ref[0].refresher = () -> freeSpinLabel[0] = fillWheelButtons(buttons, wheel, resultLine);
        // Once the free spin becomes ready the buttons rebuild and return null, after which the
        // ticker stops until the next refresh builds a countdown label again.
        ref[0].ticker = () -> {
            if (freeSpinLabel[0] == null || wheel.spinning()) {
                return;
            }
            Economy eco = host.eco();
            if (eco.freeSpinReady()) {
                freeSpinLabel[0] = fillWheelButtons(buttons, wheel, resultLine);
            } else {
                freeSpinLabel[0].setText("FREE SPIN IN "
                        + Economy.clock(eco.freeSpinRemainingMs()));
            }
        };
        freeSpinLabel[0] = fillWheelButtons(buttons, wheel, resultLine);
    }

    /**
     * The wallet line of the most recently opened wheel dialog.
     */
    private TextView walletHolder;

    private View walletLineHolder(LinearLayout body) {
        walletHolder = (TextView) walletLine();
        return walletHolder;
    }

    /**
     * Rebuilds the spin buttons top to bottom: free spin or its countdown, bonus video spin,
     * banked prize spins, paid spin, then a hint. Returns the countdown label, or null when the
     * free spin is ready or the wheel is spinning.
     */
    private TextView fillWheelButtons(LinearLayout buttons, WheelView wheel, TextView resultLine) {
        if (wheel.spinning()) {
            return null; // not rebuilt while spinning
        }
        buttons.removeAllViews();
        Economy eco = host.eco();
        if (walletHolder != null) {
            EconomyState st = eco.state();
            walletHolder.setText("You have " + st.tix + " tickets and "
                    + st.powerballs + " powerballs");
        }
        TextView freeSpinLabel = null;
        if (eco.freeSpinReady()) {
            TextView free = neon.button("FREE SPIN", Neon.MAGENTA, 15);
            free.setOnClickListener(v -> host.spin(Economy.SpinKind.FREE, wheel, resultLine));
            buttons.addView(free, neon.fillWidth(0));
        } else {
            freeSpinLabel = neon.button("FREE SPIN IN "
                    + Economy.clock(eco.freeSpinRemainingMs()), Neon.MAGENTA, 12);
            freeSpinLabel.setEnabled(false);
            buttons.addView(freeSpinLabel, neon.fillWidth(0));
        }
        // The bonus button appears only when the state flags it, and is enabled only while a video
        // is ready; the spin starts from the video's reward callback.
        if (eco.state().bonusSpinReady) {
            // The bonus spin is unlocked by watching a video.
            boolean ready = host.videoReady(AdsManager.REWARD_WHEEL);
            TextView bonus = neon.button(ready
                    ? "BONUS FREE SPIN: WATCH A VIDEO"
                    : "BONUS SPIN: VIDEO NOT READY", Neon.GOLD, 12);
            bonus.setEnabled(ready);
            bonus.setOnClickListener(v -> host.watchVideo(AdsManager.REWARD_WHEEL,
                    () -> host.spin(Economy.SpinKind.BONUS, wheel, resultLine)));
            buttons.addView(bonus, neon.fillWidth(8));
        }
        // E.g. 2 banked spins show "PRIZE SPIN (2)"; with none the button is left out.
        if (eco.state().bankedSpins > 0) {
            TextView banked = neon.button("PRIZE SPIN ("
                    + eco.state().bankedSpins + ")", Neon.GREEN, 13);
            banked.setOnClickListener(v -> host.spin(Economy.SpinKind.BANKED, wheel, resultLine));
            buttons.addView(banked, neon.fillWidth(8));
        }
        TextView paid = neon.button("SPIN FOR 10 TIX", Neon.BLUE, 12);
        // Enabled only when the wallet holds at least PAID_SPIN_TIX tickets.
        paid.setEnabled(eco.state().tix >= Catalog.PAID_SPIN_TIX);
        paid.setOnClickListener(v -> host.spin(Economy.SpinKind.PAID, wheel, resultLine));
        buttons.addView(paid, neon.fillWidth(8));
        TextView hint = neon.plain("Every 20 tickets you earn on the tables give you a prize spin.", 10, Neon.DIM);
        hint.setGravity(Gravity.CENTER);
        buttons.addView(hint, neon.fillWidth(6));
        return freeSpinLabel;
    }

    /**
     * Each slice is [kind, amount, percent], with kind 1 meaning powerballs; e.g. {1, 1, 5} gives
     * "1 powerball: 5%" and {0, 50, 20} gives "50 tickets: 20%". trim drops the final newline.
     */
    static String oddsText() {
        StringBuilder s = new StringBuilder("Odds for every spin:\n");
        for (int[] slice : Catalog.WHEEL) {
            s.append(String.format(Locale.US, "%d %s: %d%%\n", slice[1],
                    slice[0] == 1 ? (slice[1] == 1 ? "powerball" : "powerballs") : "tickets",
                    slice[2]));
        }
        return s.toString().trim();
    }

    /* ---- shared tick ---- */

    void tick() {
        if (hudShown()) {
            refreshHud();
        }
        for (Modal m : new ArrayList<>(modals)) {
            if (m.ticker != null && modals.contains(m)) {
                m.ticker.run();
            }
        }
        tickStatusLines();
    }
}
