/*
 * Connects the pinball engine, the on-screen overlays, ads and Play billing to a single Economy
 * that an EconomyStore loads and saves. Engine messages arrive through performOperation as JSON
 * and are dispatched by onEngine, which updates game flags such as inGame, ballReady and
 * powerballActive, changes the economy, saves it, and then answers through sendEngine or drives
 * the Overlays. While the app is resumed, a main-thread tick runs once a second to announce newly
 * earned unlocks, push the table list again and retry missing prices. The overlays call back
 * through the Host methods to buy, spin, watch videos or pick tables, and billing callbacks grant
 * purchases keyed by purchase token.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.welvenex.allpinball.googleiap.IABHelper;
import com.welvenex.software.pinballhd.collection.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects the economy to the game engine, the overlays, ads and Google Play billing.
 *
 * <ul>
 *   <li>receives the engine's {@code economy} messages ({@code hello}, {@code gameStart},
 *       {@code ballReady}, {@code ballLost}, {@code gameOver}, {@code trialOver},
 *       {@code menu}, {@code lockedTap} ...) and answers with {@code tables},
 *       {@code powerball}, {@code pause}/{@code resume}, {@code select} and
 *       {@code trialContinue} through AllPinballGameServer.gameServerRespond;</li>
 *   <li>drives the {@link Overlays} (HUD, powerball button, store, offer and trial-over
 *       windows, toasts) and asks for a review through {@link ReviewPrompter};</li>
 *   <li>feeds Google Play purchases from {@link IABHelper} into {@link Economy}.</li>
 * </ul>
 */
public final class EconomyAgent implements AllPinballServerAgentInterface,
        IABHelper.PurchaseListener, Overlays.Host {

    private static final String TAG = "PBEconomy";
    /**
     * Period of the tick runnable, which also counts seconds in ticks: with 1000 ms, ticks % 30
     * pushes the tables about every 30 s and ticks % 10 retries prices about every 10 s.
     */
    private static final long TICK_MS = 1000;
    /**
     * Minimum gap between two price queries in loadDetails; a detailsRequestedAt of 0 lifts this
     * wait for the next call.
     */
    private static final long DETAILS_RETRY_MS = 30000;

    /**
     * The application context outlives any single activity, so the agent does not keep one alive
     * through this field.
     */
    private final Context app;
    private final IABHelper billing;
    private final EconomyStore store;
    private final Economy eco;
    private final AdsManager ads;
    /**
     * Runs the tick on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AllPinballActivity activity;      // latest resumed activity
    /**
     * The activity whose MainLayout the current overlays were built on; onResume and onDestroy
     * compare against it so that only the owning activity replaces or detaches them.
     */
    private AllPinballActivity uiActivity;
    /**
     * True between onResume and onPause; review prompts and interstitials are only shown while it
     * is set.
     */
    private boolean resumed;
    private Overlays ui;
    private ReviewPrompter review;
    private float[] menuLayout;               // last menu geometry, reused on re-attach
    /**
     * Product id to ProductDetails, filled by queryNewProducts and by the late details listener;
     * prices are complete once its size equals Catalog.newProductIds().size().
     */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * Set while a query is in flight so that loadDetails never starts a second, overlapping one.
     */
    private boolean detailsLoading;
    private long detailsRequestedAt;
    /**
     * Set only when a query returned and no price at all is known; the late details listener
     * clears it.
     */
    private boolean storeProblem;

    private boolean menuShown;
    private boolean inGame;
    private boolean playing;
    /**
     * lastBallReady holds whether the engine reported ballsLeft <= 1 for the waiting ball, and is
     * passed on each time the powerball button is shown.
     */
    private boolean ballReady;
    private boolean lastBallReady;
    /**
     * Engine duration value at the previous ball loss, so each ballLost counts only the seconds of
     * that one ball.
     */
    private double lastBallTime;
    private boolean powerballActive;
    private boolean pausedForOverlay; // the game was paused only so an overlay could open
    /**
     * Set on gameOver and cleared when the menu returns (through leaveGameOver) or a new game
     * starts.
     */
    private boolean gameOverPending;
    /**
     * Result of the last game over, kept until onGameOverScreen has decided on a review.
     */
    private Economy.GameOverResult lastGameOver;
    private boolean lastGameOverTrial;
    /**
     * Set when a review was requested for this game over; leaveGameOver then skips the
     * interstitial.
     */
    private boolean reviewThisGameOver;
    /**
     * Fallback table name for game over and trial messages that carry no table of their own.
     */
    private String gameTable = "";
    private String trialTable = "";
    private boolean trialTimedOut;
    private boolean gameTrial;
    private boolean engineHello;
    /**
     * Seconds since the tick last started; only its remainders by 30 and by 10 are used.
     */
    private int ticks;
    private boolean ticking;
    /**
     * JSON of the last tables message sent; pushTables skips an unforced message equal to it.
     */
    private String lastPush = "";

    /**
     * Loads the store, runs the launch step and saves it at once, and wants interstitials only for
     * players who are not payers. It then registers itself for purchases plus two lambdas for late
     * prices and billing connection.
     */
    public EconomyAgent(Context context, IABHelper billing) {
        this.app = context.getApplicationContext();
        this.billing = billing;
        QaHooks.load(app);
        this.store = new EconomyStore(app);
        this.eco = store.economy();
        boolean first = eco.onLaunch();
        store.save();
        QaHooks.log("launch", first ? "first 1.2.0 launch" : "launch");
        this.ads = new AdsManager(app);
        this.ads.setInterstitialsWanted(!eco.state().payer);

        billing.setPurchaseListener(this);
        billing.setDetailsListener(fetched -> {
            // Late prices are merged rather than replacing the map, and any known price means the
            // store is no longer reported as unavailable.
            details.putAll(fetched);
            storeProblem = false;
            QaHooks.log("store", "prices arrived late: " + fetched.size()
                    + ", now " + details.size() + "/" + Catalog.newProductIds().size());
            Overlays o = ui;
            if (o != null) o.refreshAll();
        });
        billing.setConnectionListener(() -> {
            // On each billing connection, owned purchases are re-read and the 30 s wait is reset
            // to 0, so loadDetails queries prices straight away.
            QaHooks.log("store", "billing connected (" + billing.diagnostics() + ")");
            billing.refreshPurchases(null);
            detailsRequestedAt = 0;
            loadDetails();
        });
    }

    // ---- lifecycle ------------------------------------------------------

    @Override
    public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        // Overlays are built before ads start and before the tables are pushed, so the refreshAll
        // in pushTables reaches them once they exist.
        attachUi(activity);
        ads.start(activity);
        applyInjected(); // before the first pushTables
        // force sends the table list even when its JSON equals lastPush.
        pushTables(true);
        loadDetails();
    }

    /**
     * Builds fresh overlays and a review prompter on the activity's MainLayout. Without that
     * layout it returns before setting uiActivity, so the next onResume sees a different activity
     * and tries again. The overlays are created in main.post, after the layout's pending work, and
     * the old set is detached first so that only one set is live.
     */
    private void attachUi(AllPinballActivity activity) {
        // This local main is the layout and shadows the Handler field.
        final ViewGroup main = activity.findViewById(R.id.MainLayout);
        if (main == null) return;
        this.uiActivity = activity;
        review = new ReviewPrompter(activity);
        main.post(() -> {
            Overlays old = ui;
            if (old != null) old.detach();
            ui = new Overlays(activity, main, this);
            // reapply the last known menu geometry and HUD state to the new overlays
            if (menuLayout != null) ui.setMenuLayout(
                    menuLayout[0], menuLayout[1], menuLayout[2], menuLayout[3]);
            if (menuShown) ui.showHud(true);
        });
    }

    @Override
    public void onStart(AllPinballActivity activity) {
    }

    @Override
    public void onResume(AllPinballActivity activity) {
        // Runs on every resume: re-reads the QA hooks, applies what they inject, completes unlocks
        // earned while away, syncs purchases and prices, then starts the tick.
        this.activity = activity;
        resumed = true;
        if (uiActivity != activity) attachUi(activity); // a different activity instance
        QaHooks.load(app);
        applyInjected();
        // purchases or progress changed while the app was away can complete an unlock
        if (eco.refreshEarnedUnlocks()) store.save();
        pushTables(false);
        billing.refreshPurchases(null);
        loadDetails();
        // ticking guards against posting a second tick, which would count seconds twice as fast.
        if (!ticking) {
            ticking = true;
            main.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    public void onPause(AllPinballActivity activity) {
        // Stops the tick and saves, so the state is on disk before the app may be killed in the
        // background.
        resumed = false;
        ticking = false;
        main.removeCallbacks(tick);
        store.save();
    }

    @Override
    public void onStop(AllPinballActivity activity) {
    }

    @Override
    public boolean onBackPressed(AllPinballActivity activity) {
        Overlays o = ui;
        // Returns true only when an open overlay consumed the back press; otherwise the activity
        // handles it.
        return o != null && o.handleBack();
    }

    @Override
    public boolean onTouchEvent(AllPinballActivity activity, MotionEvent ev) {
        return false;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onDestroy(AllPinballActivity activity) {
        // The overlays are detached only with their own activity: a newer one may own them already.
        if (ui != null && uiActivity == activity) {
            ui.detach();
            ui = null;
        }
        // A newer activity may already be stored here, so only a matching one is cleared.
        if (this.activity == activity) this.activity = null;
    }

    /**
     * Each run re-posts itself, so it keeps running until onPause clears ticking. The check on
     * ticking stops a run that is already queued when onPause happens. While the menu is shown,
     * pushTables is called every second, but it sends only when the JSON differs from lastPush.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!ticking) return;
            ticks++;
            announceUnlocks();
            if (ticks % 30 == 0 || menuShown) pushTables(false);
            if (ui != null) {
                ui.tick();
                // retry missing prices while a store screen is open
                if (ui.modalOpen() && ticks % 10 == 0) loadDetails();
            }
            main.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Copies the earned unlocks before the refresh and toasts each id that is new after it. It
     * returns early when the refresh reports no change, so nothing is saved or pushed on a quiet
     * tick. Example: before [a], after [a, b] toasts only b's title.
     */
    private void announceUnlocks() {
        List<String> before = new ArrayList<>(eco.state().earnedUnlocks);
        if (!eco.refreshEarnedUnlocks()) return;
        store.save();
        Overlays o = ui;
        if (o != null) {
            for (String id : eco.state().earnedUnlocks) {
                if (!before.contains(id)) {
                    o.toast(Catalog.table(id).title + " is now open: play it for free!");
                }
            }
        }
        pushTables(false);
    }

    // ---- engine events --------------------------------------------------

    @Override
    public boolean performOperation(AllPinballServerAgentInterface.Operation op) {
        // Only custom operations carry economy messages, and their JSON text arrives in
        // mBoardName; text that does not parse yields false.
        if (op.mOperation != kOP_Custom) return false;
        JSONObject msg;
        try {
            msg = new JSONObject(op.mBoardName);
        } catch (Exception e) {
            return false;
        }
        String controller = msg.optString("controller");
        if ("informer".equals(controller) || "adsController".equals(controller)) {
            // Messages for the informer and ads controllers are acknowledged with true but not
            // handled here.
            return true; // not ours, but not unknown either
        }
        if (!"economy".equals(controller)) return false;
        try {
            // Any RuntimeException from handling is logged and the message still counts as
            // handled.
            onEngine(msg);
        } catch (RuntimeException e) {
            // a bad engine message must not break the event handling
            AllPinballApplication.logE(TAG, "economy action failed: " + e);
        }
        return true;
    }

    /**
     * Dispatches on the message's action string; unknown actions are ignored, and every message is
     * logged first.
     */
    private void onEngine(JSONObject m) {
        String action = m.optString("action");
        QaHooks.log("engine", m.toString());
        switch (action) {
            case "hello":
                engineHello = true;
                // The engine's list of owned items is handed to applyLegacyWallet; when that
                // changes the wallet, the state is saved and the interstitial wish is recomputed,
                // since payer may have changed.
                List<String> owned = new ArrayList<>();
                JSONArray list = m.optJSONArray("owned");
                for (int i = 0; list != null && i < list.length(); i++) {
                    owned.add(list.optString(i));
                }
                if (eco.applyLegacyWallet(owned)) {
                    store.save();
                    ads.setInterstitialsWanted(!eco.state().payer);
                }
                // hello always forces the table list, even when it equals lastPush.
                pushTables(true);
                break;

            case "openStore":
                // A store screen opens only when no other modal is showing, and loadDetails first
                // asks for any missing prices.
                if (ui != null && !ui.modalOpen()) {
                    loadDetails();
                    ui.showStore(null, null);
                }
                break;

            case "openTableStore":
                // only paid tables get their own store screen
                String storeTable = m.optString("table");
                // Catalog.table is checked for null before its kind is read, so an unknown table
                // name opens nothing.
                if (ui != null && !ui.modalOpen()
                        && Catalog.table(storeTable) != null
                        && Catalog.table(storeTable).kind == Catalog.Kind.PAID) {
                    loadDetails();
                    ui.showTableStore(storeTable, null, null);
                }
                break;

            case "menu":
                menuShown = m.optBoolean("shown");
                // Geometry is read only when playTop is present, in the order tablesRight,
                // menuBottom, playLeft, playTop, with defaults 0, 0, 1 and 1 for missing fields.
                if (menuShown && m.has("playTop")) {
                    // menu geometry from the engine, remembered for re-attach
                    menuLayout = new float[] {
                            (float) m.optDouble("tablesRight", 0),
                            (float) m.optDouble("menuBottom", 0),
                            (float) m.optDouble("playLeft", 1),
                            (float) m.optDouble("playTop", 1)};
                    Overlays o = ui;
                    if (o != null) o.setMenuLayout(menuLayout[0], menuLayout[1],
                            menuLayout[2], menuLayout[3]);
                }
                if (menuShown) {
                    inGame = false;
                    hideInGame();
                    // Returning to the menu ends a pending game over, which is where an
                    // interstitial may be shown.
                    if (gameOverPending) leaveGameOver();
                    pushTables(false);
                    if (ui != null) {
                        ui.show2x(false);
                        ui.showHud(true);
                        // The offer popup is only considered while the menu is visible.
                        maybeShowOfferPopup();
                    }
                } else {
                    Overlays o = ui;
                    if (o != null) o.showHud(false);
                }
                break;

            case "gameStart":
                inGame = true;
                gameTable = m.optString("table");
                gameTrial = m.optBoolean("trial");
                // Resetting to 0 makes the first ballLost count from the start of this game.
                lastBallTime = 0;
                gameOverPending = false;
                // A powerball never carries over into a new game.
                setPowerball(false);
                eco.onGameStart(gameTable, gameTrial);
                store.save();
                pushTables(false);
                if (ui != null) ui.showHud(false);
                break;

            case "ballReady":
                inGame = true;
                ballReady = true;
                // A missing ballsLeft counts as 2 and gives false; for example, ballsLeft 1 gives
                // true and ballsLeft 3 gives false.
                lastBallReady = m.optInt("ballsLeft", 2) <= 1;
                // The button stays hidden while a powerball is already active.
                if (ui != null && !powerballActive)
                    ui.showPowerballButton(lastBallReady, eco.state().powerballs);
                break;

            case "ballLaunched":
                ballReady = false;
                if (ui != null) ui.hidePowerballButton();
                // A launch reported as paused, or with the menu shown, leaves inGame and the 2x
                // indicator as they are.
                if (!m.optBoolean("paused") && !menuShown) {
                    inGame = true; // a launched ball means the game is running
                    if (ui != null) ui.show2x(playing && powerballActive);
                }
                break;

            case "ballLost": {
                // duration is the engine's running time. Example: lastBallTime 40 and duration 95
                // pass 55 seconds to onBallLost. A missing duration gives 0 seconds, and Math.max
                // keeps a clock that went back from giving a negative count.
                double end = m.optDouble("duration", lastBallTime);
                double seconds = Math.max(0, end - lastBallTime);
                lastBallTime = end;
                int gained = eco.onBallLost(seconds);
                // The powerball lasts one ball, so it is switched off at every loss.
                setPowerball(false);
                // Unlocks are announced before the save, and announceUnlocks saves on its own when
                // anything changed.
                announceUnlocks();
                store.save();
                if (gained > 0 && ui != null) ui.toast("+" + gained + " TIX");
                // offer the powerball again for the next ball
                if (ballReady && inGame && ui != null)
                    ui.showPowerballButton(lastBallReady, eco.state().powerballs);
                break;
            }

            case "playing":
                playing = m.optBoolean("on");
                if (ui != null) ui.show2x(playing && powerballActive);
                break;

            case "gameOver": {
                inGame = false;
                String table = m.optString("table", gameTable);
                boolean trial = m.optBoolean("trial");
                // Snapshot taken before onGameOver so that only tables newly opened by this game
                // are toasted below.
                List<String> earnedBefore = new ArrayList<>(eco.state().earnedUnlocks);
                Economy.GameOverResult result = eco.onGameOver(table, m.optLong("score"),
                        m.optLong("bestBefore"), trial);
                setPowerball(false);
                hideInGame();
                store.save();
                pushTables(false);
                lastGameOver = result;
                lastGameOverTrial = trial;
                gameOverPending = true;
                reviewThisGameOver = false;
                if (ui != null) {
                    // Toasts are queued in this order: each completed challenge, the tickets
                    // earned, a banked spin, then the new unlocks.
                    for (String done : result.challenges) {
                        ui.toast("Challenge complete! " + done + "  +10 TIX");
                    }
                    ui.toast("+" + result.tix + " TIX"
                            + (result.newBest ? "  NEW BEST SCORE!" : ""));
                    if (result.bankedSpin) ui.toast("You earned a prize spin!");
                    for (String id : eco.state().earnedUnlocks) {
                        if (!earnedBefore.contains(id)) {
                            ui.toast(Catalog.table(id).title + " is now open: play it for free!");
                        }
                    }
                }
                break;
            }

            case "gameOverScreen":
                // Missing fields fall back to the current game's table and the trial flag from the
                // last game over.
                onGameOverScreen(m.optString("table", gameTable),
                        m.optBoolean("trial", lastGameOverTrial));
                break;

            case "trialOver":
                // trialTimedOut separates the timer running out (true here) from a trial ending by
                // its game over (false in onGameOverScreen).
                trialTable = m.optString("table", gameTable);
                trialTimedOut = true;
                hideInGame();
                if (ui != null) {
                    // All overlays are closed before the trial-over window; its continue action
                    // asks the engine to go on with trialContinue.
                    ui.closeAll();
                    ui.showTrialOver(trialTable, true,
                            () -> sendEngine(cmd("trialContinue")));
                }
                break;

            case "lockedTap":
                // The hint text comes from the economy's progress toward that table.
                if (ui != null) ui.toast(eco.progressHint(m.optString("table")));
                break;

            default:
                break;
        }
    }

    private void hideInGame() {
        ballReady = false;
        Overlays o = ui;
        if (o != null) o.hidePowerballButton();
    }

    /** Shows the trial-over window for trial games, otherwise may ask for a review. */
    private void onGameOverScreen(String table, boolean trial) {
        if (trial) {
            trialTable = table;
            trialTimedOut = false;
            if (ui != null && !ui.modalOpen()) ui.showTrialOver(trialTable, false, null);
            return;
        }
        if (lastGameOver != null && !reviewThisGameOver && resumed) {
            // Whether an interstitial could show now is passed to reviewDue along with the
            // new-best flag.
            boolean interstitial = eco.interstitialAllowed() && ads.interstitialReady();
            if (eco.reviewDue(lastGameOver.newBest, false, interstitial)) {
                reviewThisGameOver = true;
                eco.onReviewRequested();
                store.save();
                review.request(activity);
            }
            lastGameOver = null;
        }
    }

    /** Shows an interstitial when leaving the game over screen, unless a review was asked. */
    private void leaveGameOver() {
        // Checks run in order: review already asked, app in the background, economy rules, then ad
        // availability. onInterstitialShown is recorded only when an ad actually opened.
        gameOverPending = false;
        if (reviewThisGameOver) {
            QaHooks.log("ads", "no interstitial: review asked on this game over");
            return;
        }
        if (!resumed) {
            // never show an ad in the background
            QaHooks.log("ads", "no interstitial: app in background");
            return;
        }
        if (!eco.interstitialAllowed()) {
            QaHooks.log("ads", "no interstitial: "
                    + (eco.state().payer ? "table buyer" : "too soon"));
            return;
        }
        if (ads.showInterstitial(activity, null)) {
            eco.onInterstitialShown();
            store.save();
        } else {
            QaHooks.log("ads", "no interstitial: none loaded");
        }
    }

    /** Shows the offer popup once, while the offer is active. */
    private void maybeShowOfferPopup() {
        // At most one popup: the flag is set and saved before it is shown, so it stays shown-once
        // even if the app stops right after.
        if (eco.state().offerPopupShown || !eco.offerActive()) return;
        Overlays o = ui;
        if (o == null || o.modalOpen()) return;
        eco.state().offerPopupShown = true;
        store.save();
        loadDetails(); // the offer needs a price
        ui.showOffer();
    }

    // ---- engine <-> java ------------------------------------------------

    private static JSONObject cmd(String action) {
        // Builds {"economy": action}; callers add further fields before sending.
        JSONObject m = new JSONObject();
        try {
            m.put("economy", action);
        } catch (Exception ignored) {
        }
        return m;
    }

    private void sendEngine(JSONObject msg) {
        QaHooks.log("toEngine", msg.toString());
        // Replies go through the static game server instance, and each one is logged first.
        AllPinballGameServer.mGameServer.gameServerRespond(msg.toString());
    }

    /**
     * Sends the engine the playable tables (owned, free and table of the day), the
     * tables locked by progress with their labels, and the trial length. Only sent
     * when the content changed, unless forced.
     */
    private void pushTables(boolean force) {
        // Refreshes unlocks first so the statuses are current. Tables that are OWNED, FREE or TOD
        // go into free as a comma-separated list, and LOCKED_PROGRESS tables go into locked with a
        // label_<name> progress text. TOD tables get a label only when todLabel is non-null.
        // Example: a OWNED, b LOCKED_PROGRESS and c TOD give free "a,c", locked "b", label_b, and
        // label_c when present. The overlays are refreshed only when a message was actually sent.
        eco.refreshEarnedUnlocks();
        JSONObject msg = cmd("tables");
        try {
            StringBuilder free = new StringBuilder();
            StringBuilder locked = new StringBuilder();
            for (Catalog.Table table : Catalog.TABLES) {
                Economy.Status status = eco.status(table.name);
                if (status == Economy.Status.OWNED || status == Economy.Status.FREE
                        || status == Economy.Status.TOD) {
                    if (free.length() > 0) free.append(',');
                    free.append(table.name);
                }
                if (status == Economy.Status.LOCKED_PROGRESS) {
                    if (locked.length() > 0) locked.append(',');
                    locked.append(table.name);
                    msg.put("label_" + table.name, eco.progressLabel(table.name));
                } else if (status == Economy.Status.TOD) {
                    String todLabel = eco.todLabel(table.name);
                    if (todLabel != null) msg.put("label_" + table.name, todLabel);
                }
            }
            msg.put("free", free.toString());
            msg.put("locked", locked.toString());
            // 180 is passed to QaHooks.trialSeconds, and its result is sent as the trial length.
            msg.put("trialSeconds", QaHooks.trialSeconds(180));
        } catch (Exception ignored) {
        }
        String json = msg.toString();
        if (force || !json.equals(lastPush)) {
            lastPush = json;
            sendEngine(msg);
            Overlays o = ui;
            if (o != null) o.refreshAll();
        }
    }

    /** Keeps the engine's powerball state and the 2x indicator in step. */
    private void setPowerball(boolean on) {
        // Returns when there is no change, so the repeated setPowerball(false) calls at ball loss
        // and game over send nothing to the engine.
        if (powerballActive == on) return;
        powerballActive = on;
        JSONObject msg = cmd("powerball");
        try {
            msg.put("on", on ? 1 : 0);
        } catch (Exception ignored) {
        }
        sendEngine(msg);
        // The 2x indicator needs both the powerball and the playing state.
        if (ui != null) ui.show2x(on && playing);
    }

    // ---- store ----------------------------------------------------------

    @Override
    public Economy eco() {
        return eco;
    }

    @Override
    public String price(String productId) {
        // Null until that product's details are loaded, or when it has no one-time offer; buy
        // treats null as no price yet.
        ProductDetails d = details.get(productId);
        if (d == null || d.getOneTimePurchaseOfferDetails() == null) return null;
        return d.getOneTimePurchaseOfferDetails().getFormattedPrice();
    }

    @Override
    public boolean storeAvailable() {
        return !storeProblem;
    }

    @Override
    public String storeStatus() {
        return billing.statusText();
    }

    @Override
    public String storeDiagnostics() {
        return billing.diagnostics();
    }

    @Override
    public void retryStore() {
        // a full reconnect, not only a new price query
        QaHooks.log("store", "try again (" + billing.statusText() + ")");
        // Resetting the timestamp makes loadDetails query at once instead of waiting out the 30 s
        // gap.
        billing.reconnect();
        detailsRequestedAt = 0;
        loadDetails();
        Overlays o = ui;
        if (o != null) o.toast("Connecting to Google Play...");
    }

    /**
     * Does nothing once every catalog price is known. Otherwise it skips while a query is in
     * flight or within 30 s of the last request. Example: requested at 100000 ms, a call at 120000
     * is skipped and a call at 131000 queries again. A partial answer keeps the timestamp, so the
     * next try again waits 30 s.
     */
    private void loadDetails() {
        if (details.size() == Catalog.newProductIds().size()) return;
        long now = SystemClock.elapsedRealtime();
        if (detailsLoading || (detailsRequestedAt != 0
                && now - detailsRequestedAt < DETAILS_RETRY_MS)) {
            return;
        }
        detailsLoading = true;
        detailsRequestedAt = now;
        billing.queryNewProducts((ok, result) -> {
            detailsLoading = false;
            details.putAll(result);
            // the store counts as unavailable only when no price at all is known
            storeProblem = details.isEmpty();
            if (details.size() == Catalog.newProductIds().size()) detailsRequestedAt = 0;
            QaHooks.log("store", "prices " + result.keySet().size() + "/"
                    + Catalog.newProductIds().size() + " ok=" + ok
                    + " thread=" + Thread.currentThread().getName()
                    + " billing=" + billing.statusText());
            Overlays o = ui;
            if (o != null) o.refreshAll();
        });
    }

    @Override
    public void buy(String productId, Runnable done) {
        // The purchase flow needs an activity, so without one the call returns silently.
        if (activity == null) return;
        // While a purchase already waits for the billing connection, no second flow is started.
        if (billing.purchaseWaiting()) {
            // a purchase is already waiting for the billing connection
            QaHooks.log("store", "buy " + productId + " while a purchase waits ("
                    + billing.statusText() + ")");
            Overlays o = ui;
            if (o != null) {
                o.toast("Still connecting to Google Play. The purchase screen opens"
                        + " as soon as it answers.");
            }
            return;
        }
        QaHooks.log("store", "buy " + productId + (price(productId) == null ? " (no price yet)" : ""));
        // A missing price only triggers a notice; the purchase is still launched.
        if (price(productId) == null) {
            Overlays o = ui;
            if (o != null) o.toast("Connecting to Google Play...");
        }
        // This callback only shows messages and runs done. Ownership and tickets change through
        // the PurchaseListener methods, not here.
        billing.launchJavaPurchase(activity, productId, (status, message) -> {
            QaHooks.log("store", "buy " + productId + " result " + status + " " + message);
            switch (status) {
                case 0: // purchased
                case 2: // already owned
                    break;
                case 1: // canceled
                    return;
                case 3: // pending: nothing was granted yet
                    if (ui != null) ui.toast("Your purchase is pending. It will be added"
                            + " as soon as Google Play confirms it.");
                    return;
                default:
                    if (ui != null) ui.toast(message != null
                            && (message.startsWith("Google Play didn't answer")
                            || message.startsWith("Google Play is not available"))
                            ? "Google Play didn't answer. Check your connection and"
                            + " that you're signed in to Google Play, then try again."
                            : "The purchase didn't go through. Please try again.");
                    // After a failure, prices are requested again, subject to the 30 s gap.
                    loadDetails();
                    return;
            }
            if (ui != null) {
                ui.toast(thanks(productId, status == 2));
                ui.refreshAll();
            }
            if (done != null) done.run();
        });
    }

    /**
     * Ticket packs name their amount from TIX_PACKS, and the promotion has its own text. Other
     * products name one table by title or give a count, such as "Thank you! 3 tables are unlocked.
     * No more ads."
     */
    private String thanks(String productId, boolean already) {
        if (Catalog.isTixPack(productId)) {
            return "Thank you! +" + Catalog.TIX_PACKS.get(productId) + " tickets.";
        }
        if ("promo_arcade".equals(productId)) {
            return "Thank you! All tables are yours, plus 50 tickets and 10 powerballs."
                    + " No more ads.";
        }
        List<String> ids = Catalog.tablesFor(productId);
        String what = ids.size() == 1 ? Catalog.table(ids.get(0)).title + " is"
                : ids.size() + " tables are";
        return (already ? "Already yours: " : "Thank you! ") + what + " unlocked. No more ads.";
    }

    @Override
    public void buyPowerballs(int option) {
        // The economy decides whether the tickets suffice; element [option][0] of POWERBALL_OFFERS
        // is the number of powerballs shown in the toast.
        if (eco.buyPowerballs(option)) {
            store.save();
            if (ui != null) {
                ui.toast("+" + Catalog.POWERBALL_OFFERS[option][0]
                        + (Catalog.POWERBALL_OFFERS[option][0] == 1 ? " powerball" : " powerballs"));
                ui.refreshAll();
            }
        } else if (ui != null) {
            ui.toast("Not enough tickets.");
        }
    }

    @Override
    public void spin(Economy.SpinKind kind, WheelView view, TextView result) {
        // Ignored while the wheel still turns. A null result means the economy refused the spin:
        // not enough tickets for a paid spin, or not ready for the other kinds.
        if (view.spinning()) return;
        Economy.SpinResult spin = eco.spin(kind);
        if (spin == null) {
            if (ui != null) {
                ui.toast(kind == Economy.SpinKind.PAID ? "Not enough tickets."
                        : "That spin isn't ready yet.");
            }
            return;
        }
        // The prize is saved before the animation starts, so it is kept even if the wheel never
        // reports that it stopped.
        store.save();
        QaHooks.log("wheel", kind + " segment " + spin.segment + " "
                + (spin.powerballs ? "PB " : "TIX ") + spin.amount);
        result.setText("");
        view.spinTo(spin.segment, () -> {
            // the prize is shown once the wheel stopped
            result.setText("You won " + spin.amount + (spin.powerballs
                    ? (spin.amount == 1 ? " powerball!" : " powerballs!")
                    : " tickets!"));
            if (ui != null) ui.refreshAll();
        });
    }

    @Override
    public boolean videoReady(int slot) {
        return ads.rewardedReady(slot);
    }

    @Override
    public void watchVideo(int slot, Runnable reward) {
        // showRewarded returns false when no video can be shown, which leads to the toast below;
        // the reward runs only for a video watched to the end, and is then saved.
        if (!ads.showRewarded(activity, slot, completed -> {
            if (completed) {
                reward.run();
                store.save();
                pushTables(false);
            } else if (ui != null) {
                ui.toast("Watch the whole video to get the reward.");
            }
            if (ui != null) ui.refreshAll();
        })) {
            if (ui != null) ui.toast("No video available right now. Please try again later.");
        }
    }

    @Override
    public void restorePurchases() {
        // Restored items reach the economy through the purchase listener; this callback only
        // reports the outcome and refreshes the overlays.
        billing.refreshPurchases((ok, count) -> {
            if (ui != null) {
                ui.toast(ok ? "Purchases restored."
                        : "Google Play isn't available right now. Please try again.");
                ui.refreshAll();
            }
        });
    }

    @Override
    public boolean privacyRequired() {
        return ads.privacyOptionsRequired();
    }

    @Override
    public void privacyOptions() {
        AllPinballActivity a = activity;
        if (a != null) ads.showPrivacyOptions(a);
    }

    // ---- actions from the overlays ---------------------------------------

    @Override
    public void selectTable(String table) {
        JSONObject msg = cmd("select");
        try {
            msg.put("table", table);
        } catch (Exception ignored) {
        }
        sendEngine(msg);
    }

    @Override
    public void usePowerball() {
        // Ignored outside a game or while a powerball is active. When the economy spends one, it
        // is saved and switched on for the current ball.
        if (!inGame || powerballActive) return;
        if (eco.usePowerball()) {
            store.save();
            setPowerball(true);
            if (ui != null) ui.hidePowerballButton();
            QaHooks.log("powerball", "used, left " + eco.state().powerballs);
            return;
        }
        // no powerball left: pause the game and open the powerball store
        if (ui != null) {
            // With none left, the engine is paused and the powerball store opens. Its close action
            // resumes only if pausedForOverlay is still set, and then shows the button again while
            // a ball still waits for launch.
            pausedForOverlay = true;
            sendEngine(cmd("pause"));
            ui.showStore("powerballs", () -> {
                if (pausedForOverlay) {
                    pausedForOverlay = false;
                    sendEngine(cmd("resume"));
                    if (ballReady && ui != null) {
                        ui.showPowerballButton(lastBallReady, eco.state().powerballs);
                    }
                }
            });
        }
    }

    @Override
    public void trialMenu(boolean agree) {
        // agree sends trialMenu, otherwise toMenu; the trial table is forgotten in both cases.
        sendEngine(cmd(agree ? "trialMenu" : "toMenu"));
        trialTable = "";
    }

    @Override
    public void modalOpened() {
    }

    @Override
    public void modalClosed() {
        // Each closed modal retries missing prices, throttled by loadDetails.
        loadDetails();
    }

    // ---- purchase listener ------------------------------------------------

    @Override
    public boolean onTicketsPurchased(Purchase purchase, String productId) {
        // grant once per purchase token
        String token = purchase.getPurchaseToken();
        // markTokenIfNew succeeds only the first time a token is seen, so a purchase delivered
        // again grants no second pack.
        if (eco.markTokenIfNew(token)) {
            int amount = eco.grantTixPack(productId);
            store.save();
            QaHooks.log("purchase", "tickets " + productId + " +" + amount);
        }
        // The answer is read after marking, so it also covers tokens that earlier calls granted.
        return eco.tokenGranted(token);
    }

    @Override
    public void onTableProductOwned(Purchase purchase, String productId) {
        // Ownership is applied on every call; the promotion's extras need a token not seen before.
        // The state is saved only when something was granted.
        boolean grant = eco.applyOwnedProduct(productId);
        if ("promo_arcade".equals(productId)
                && eco.markTokenIfNew(purchase.getPurchaseToken())) {
            // the promotion's extras are granted once per purchase token
            eco.grantPromoExtras();
            grant = true;
        }
        if (grant) {
            store.save();
            QaHooks.log("purchase", "owned " + productId);
        }
        // Recomputed on every call, because owning a product can make the player a payer.
        ads.setInterstitialsWanted(!eco.state().payer);
    }

    @Override
    public void onPurchasesSynced(boolean synced) {
        // Saves and pushes tables on each sync, whatever the synced flag says.
        store.save();
        pushTables(false);
        // The wallet may have changed even when the tables did not, e.g. a ticket pack.
        if (ui != null) ui.refreshAll();
    }

    // ---- QA test hooks ---------------------------------------------------

    private void applyInjected() {
        // Ticket packs are granted directly, and other products are applied as owned, with the
        // promotion's extras added. For each table a product covers, a purchase record (product id
        // from the table's marketId, QA order id and token, current time, state 0) is sent to the
        // engine inside an operation 8 message. That message is sent only when it holds at least
        // one record.
        for (String injected : QaHooks.takeInjectedPurchases()) {
            if (Catalog.isTixPack(injected)) {
                eco.grantTixPack(injected);
            } else {
                eco.applyOwnedProduct(injected);
                if ("promo_arcade".equals(injected)) {
                    eco.grantPromoExtras();
                }
                // also report the injected tables to the engine as purchases
                JSONObject malformed = new JSONObject();
                try {
                    JSONArray params = new JSONArray();
                    for (String tableId : Catalog.tablesFor(injected)) {
                        JSONObject p = new JSONObject();
                        p.put("productId", "com.welvenex.software.pinballhd.collection."
                                + Catalog.table(tableId).marketId);
                        p.put("orderId", "QA-" + injected);
                        p.put("purchaseToken", "qa-" + injected);
                        p.put("purchaseTime", System.currentTimeMillis());
                        p.put("purchaseState", 0);
                        params.put(p);
                    }
                    malformed.put("operation", 8);
                    malformed.put("result", true);
                    malformed.put("params", params);
                } catch (Exception ignored) {
                }
                if (malformed.optJSONArray("params") != null
                        && malformed.optJSONArray("params").length() > 0) {
                    AllPinballGameServer.mGameServer.gameServerRespond(malformed.toString());
                }
            }
            QaHooks.log("qa", "injected " + injected);
        }
        // Test settings and a test score are applied after injected purchases; a score of 0 or
        // less sends nothing.
        applyQaSet(QaHooks.takeSet());
        int qaScore = QaHooks.takeQaScore();
        if (qaScore > 0) {
            JSONObject msg = cmd("qaScore");
            try {
                msg.put("points", qaScore);
            } catch (Exception ignored) {
            }
            sendEngine(msg);
        }
        // Saves and recomputes the interstitial wish on every call, whether or not anything was
        // injected.
        store.save();
        ads.setInterstitialsWanted(!eco.state().payer);
    }

    /**
     * A null set changes nothing. Each field is overwritten only when its key is present. The
     * AgoSec keys become timestamps as now minus seconds times 1000; for example, freeSpinAgoSec
     * 3600 with now 10000000 gives lastFreeSpinMs 6400000. The state is not saved here;
     * applyInjected saves right after.
     */
    private void applyQaSet(JSONObject set) {
        if (set == null) return;
        EconomyState s = eco.state();
        long now = eco.now();
        if (set.has("tix")) s.tix = set.optInt("tix");
        if (set.has("powerballs")) s.powerballs = set.optInt("powerballs");
        if (set.has("gamesFinished")) s.gamesFinished = set.optInt("gamesFinished");
        if (set.has("tableTixLifetime"))
            s.tableTixLifetime = set.optInt("tableTixLifetime");
        if (set.has("spinProgress")) s.spinProgress = set.optInt("spinProgress");
        if (set.has("bankedSpins")) s.bankedSpins = set.optInt("bankedSpins");
        if (set.has("freeSpinAgoSec"))
            s.lastFreeSpinMs = now - set.optLong("freeSpinAgoSec") * 1000L;
        if (set.has("todTriesUsed")) s.todTriesUsed = set.optInt("todTriesUsed");
        if (set.has("offerPopupShown")) s.offerPopupShown = set.optBoolean("offerPopupShown");
        if (set.has("lastInterstitialAgoSec")) {
            s.lastInterstitialMs = now - set.optLong("lastInterstitialAgoSec") * 1000L;
        }
        // Unlocks are re-derived from the new values, and the table list is forced so the engine
        // sees them.
        eco.refreshEarnedUnlocks();
        QaHooks.log("qa", "set " + set);
        pushTables(true);
    }
}
