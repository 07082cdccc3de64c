/*
 * Connects the game to Google Play Billing and handles both price queries and purchases. Requests
 * wait in a queue until a connection is ready or their deadline passes. ConnectionPlan decides
 * when connection attempts start and close, and pump carries out those decisions. Engine requests
 * come in through asyncQueryGetMarketItems and launchPurchaseFlow, and their answers go back to
 * the game server as JSON strings. A separate Java buy flow answers through FlowCallback. Billing
 * callbacks are moved onto the main thread before they touch shared fields. asyncOperation and
 * javaFlow each keep their kind of work to one request at a time.
 */
package com.welvenex.allpinball.googleiap;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.UnfetchedProduct;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.software.pinballhd.collection.economy.Catalog;
import com.welvenex.software.pinballhd.collection.economy.ConnectionPlan;
import com.welvenex.software.pinballhd.collection.economy.QaHooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every client built by newClient registers this object as its listener, so purchase results from
 * any attempt's client arrive in onPurchasesUpdated.
 */
public class IABHelper implements PurchasesUpdatedListener {
    private static final String TAG = "GoogleIAPAgent";
    private static final String PACKAGE_PREFIX = "com.welvenex.software.pinballhd.collection.";
    /**
     * Holds short product ids (after Catalog.shortId) that count as consumable; containsConsumable
     * and handlePurchase both test against this set.
     */
    private static final Set<String> CONSUMABLE_IDS = new HashSet<>(Catalog.OLD_CONSUMABLES);
    /**
     * Maps a short id to the id the engine expects; normalizeProductId reports "drag" as
     * "dragracing" and passes every other id through unchanged.
     */
    private static final Map<String, String> LEGACY_ALIASES = new HashMap<>();
    static { LEGACY_ALIASES.put("drag", "dragracing"); }

    // Engine operation codes and names.
    private static final int OP_GET_MARKET_ITEMS = 8;
    /**
     * These codes go to gameServerRespond and into the "operation" field of error replies.
     */
    private static final int OP_BUY_MARKET_ITEM = 9;
    /**
     * The names are stored in asyncOperation and appear in "in progress" error texts sent to the
     * engine.
     */
    private static final String KOP_GET_MARKET_ITEMS = "kOP_GetMarketItems";
    private static final String KOP_BUY_MARKET_ITEM = "kOP_BuyMarketItem";

    /**
     * The Java flow's hard deadline is PURCHASE_WAIT_MS + QUERY_TIMEOUT_MS = 72 000 ms. A details
     * query started right at the 60 s connection limit still gets its full 12 s before that
     * deadline fires.
     */
    private static final long QUERY_TIMEOUT_MS = 12_000L;         // one purchase/prices query
    private static final long PURCHASE_WAIT_MS = 60_000L;         // Java buy flow waiting for a connection
    private static final long REQUEST_WAIT_MS = 45_000L;          // engine request waiting for a connection
    private static final long NEW_PRODUCTS_TIMEOUT_MS = 30_000L;  // 1.2.0 new product price query

    // How connection attempts are opened, closed and retried is decided by ConnectionPlan;
    // this class only carries out what it decides.
    private final ConnectionPlan plan = new ConnectionPlan();
    /**
     * Maps attempt id to its client for attempts started but not yet answered. setupAnswered and
     * serviceDisconnected remove an entry to claim it, and a missing entry means the attempt was
     * already closed.
     */
    private final Map<Integer, BillingClient> waiting = new HashMap<>();
    /**
     * Incremented once per attempt; id 1 is the only one that reuses the constructor's client.
     */
    private int attemptSeq;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can cancel the scheduled check before pump posts the
     * next one; a new lambda each time could not be removed.
     */
    private final Runnable pumpTask = this::pump;

    // One request waiting for a connection. onFail tells the caller that nothing more is coming.
    private static final class Pending {
        /**
         * The action runs once a connection is ready.
         */
        final Runnable action;
        /**
         * May be null, as with ensureReady, in which case an expired request is dropped without a
         * word.
         */
        final Runnable onFail;
        /**
         * Absolute time on the elapsedRealtime clock, compared against now() in failExpired and
         * pump.
         */
        final long deadline;
        Pending(Runnable action, Runnable onFail, long deadline) {
            this.action = action; this.onFail = onFail; this.deadline = deadline;
        }
    }

    private final Context context;
    private BillingClient billingClient;
    private PurchaseListener listener;
    private DetailsListener detailsListener;
    /**
     * Set from the moment an engine request is queued until its reply or error. While it is set, a
     * second engine request is refused.
     */
    private String asyncOperation;               // "kOP_GetMarketItems" | "kOP_BuyMarketItem" | null
    /**
     * During an engine buy, onPurchasesUpdated ORs this flag with the catalog check.
     */
    private boolean currentPurchaseConsumable;   // consumable flag of the engine purchase in progress
    /**
     * Keyed by full product id (with prefix) and filled by every successful details query, late
     * answers included. A buy that finds its product here skips the details query.
     */
    private final Map<String, ProductDetails> productDetailsById = new HashMap<>();
    /**
     * Queued requests in FIFO order. drainPending runs them in order once connected, and
     * failExpired removes those past their deadline.
     */
    private final List<Pending> pendingWhenReady = new ArrayList<>();
    private Runnable connectionListener;           // run after each successful connect
    /**
     * The callback of the Java buy flow in progress, or null when there is none; javaFlowSku holds
     * its short product id for matching purchases.
     */
    private FlowCallback javaFlow;
    private String javaFlowSku;
    /**
     * Shown by statusText whenever no attempt is open and waiting.
     */
    private String status = "not connected";
    private String lastSetupError = "";
    /**
     * Looked up lazily and at most once.
     */
    private String playStoreVersion;

    public static final String BILLING_LIBRARY = "9.1.0";

    /**
     * Deadlines use the monotonic elapsed-time clock, so changing the wall clock does not shift or
     * expire them.
     */
    private static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Pending purchases are enabled for one-time products, so purchases can arrive in PENDING
     * state; those are reported to the Java flow but not granted.
     */
    private BillingClient newClient() {
        return BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * Builds a client but does not connect. The first attempt starts when a request or reconnect
     * runs pump, and that attempt uses this client.
     */
    public IABHelper(Context context) {
        this.context = context;
        this.billingClient = newClient();
    }

    public void setPurchaseListener(PurchaseListener listener) { this.listener = listener; }
    public void setDetailsListener(DetailsListener listener) { this.detailsListener = listener; }
    public void setConnectionListener(Runnable listener) { this.connectionListener = listener; }

    // Readable connection state; while connecting it also shows how long and how many attempts are open.
    public String statusText(){
        // With two attempts open and plan.waitingMs at 7400, this gives "connecting (7 s, 2 tries
        // open)"; integer division drops the fraction.
        if (!plan.isConnected() && plan.waitingCount() > 0) {
            int n = plan.waitingCount();
            return "connecting (" + (plan.waitingMs(now()) / 1000) + " s"
                    + (n > 1 ? ", " + n + " tries open" : "") + ")";
        }
        return status;
    }

    private String playStoreVersion(){
        // Any exception, such as the package not being installed, is stored as "not found", so the
        // lookup is not repeated.
        if (playStoreVersion == null) {
            try { playStoreVersion = context.getPackageManager().getPackageInfo("com.android.vending", 0).versionName; }
            catch (Exception e) { playStoreVersion = "not found"; }
        }
        return playStoreVersion;
    }

    // To interpret the status line: what the Play Store and Android are when it goes wrong.
    public String diagnostics(){
        // Joins the plan's summary with the Play Store, Android and billing library versions into
        // one line.
        return plan.summary(now()) + " | Play Store " + playStoreVersion()
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + ", Billing " + BILLING_LIBRARY;
    }

    // True while a Java buy flow is waiting for its dialog to open.
    public boolean purchaseWaiting(){
        // True from launchJavaPurchase until startJavaFlow sets flowLaunched or the flow is
        // finished and javaFlow is cleared.
        return javaFlow != null && !flowLaunched;
    }

    public void reconnect() {
        // Runs on the main thread like pump, so the plan and the waiting map are only changed
        // there.
        onMain(() -> {
            // Nothing to do while connected; otherwise let the plan start a fresh try now.
            if (plan.isConnected() && billingClient.isReady()) return;
            // tryAgain returns an action; apply may close the oldest attempt and start a new one,
            // and pump then serves the queue or schedules the next check.
            long at = now();
            apply(plan.tryAgain(at), at);
            pump();
        });
    }

    private void onMain(Runnable action) {
        // On the main thread the action runs inline, so callers there see the state change before
        // the call returns; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run(); else main.post(action);
    }

    public void dispose() {
        // Cancelling the scheduled check first keeps a pending pump from starting a new attempt
        // after the clients have been ended.
        main.removeCallbacks(pumpTask);
        // Every attempt still open is ended along with the active client.
        for (BillingClient client : waiting.values()) endQuietly(client);
        waiting.clear();
        endQuietly(billingClient);
    }

    public String lastSetupError() { return lastSetupError; }

    // ---- Startup restore ------------------------------------------------------------------------

    public void restorePurchasesOnStartup() {
        // Queued with no onFail, so if no connection comes before the deadline the restore is
        // dropped. startupRestore=true keeps errors from reaching the engine.
        onMain(() -> ensureReady(new Runnable() {
            @Override public void run() { queryPurchases(OP_GET_MARKET_ITEMS, true, null); }
        }));
    }

    // ---- Async market operations ----------------------------------------------------------------

    public void asyncQueryGetMarketItems(ArrayList<String> skuList) {
        onMain(() -> {
            // The running operation continues; only the new request is answered with an error that
            // names it.
            if (asyncOperation != null) { reportError(OP_GET_MARKET_ITEMS, asyncOperation + " in progress"); return; }
            // Set before queuing, so a request arriving while this one waits for a connection is
            // also refused.
            asyncOperation = KOP_GET_MARKET_ITEMS;
            ensureReadyOrFail(new Runnable() { @Override public void run() { queryProductsAndPurchases(skuList); } },
                    () -> engineRequestFailed(OP_GET_MARKET_ITEMS));
        });
    }

    // An engine request that cannot be served still gets an answer.
    private void engineRequestFailed(int operation) {
        // statusText is included so the engine's error shows the connection state at the moment it
        // gave up.
        reportError(operation, "no answer from Google Play (" + statusText() + ")");
        // Clearing it lets the next engine request run.
        asyncOperation = null;
    }

    public void launchPurchaseFlow(Activity activity, String productId, boolean consumable) {
        onMain(() -> engineLaunchPurchaseFlow(activity, productId, consumable));
    }

    private void engineLaunchPurchaseFlow(Activity activity, String productId, boolean consumable) {
        // A null activity is rejected before asyncOperation is set, so there is nothing to undo.
        if (activity == null) { reportError(OP_BUY_MARKET_ITEM, "Activity is not ready"); return; }
        // An engine buy is refused while either an engine operation or the Java flow is running.
        if (asyncOperation != null || javaFlow != null) {
            reportError(OP_BUY_MARKET_ITEM, (asyncOperation != null ? asyncOperation : "purchase") + " in progress");
            return;
        }
        asyncOperation = KOP_BUY_MARKET_ITEM;
        currentPurchaseConsumable = consumable;
        ensureReadyOrFail(new Runnable() {
            @Override public void run() {
                // On a cache miss the details are queried first, and then the method re-enters
                // itself so the guards are checked again.
                ProductDetails details = productDetailsById.get(productId);
                if (details == null) {
                    ArrayList<String> ids = new ArrayList<>();
                    ids.add(productId);
                    queryProductDetails(ids, new ProductDetailsCallback() {
                        @Override public void onDone(boolean ok, List<String> jsons) {
                            // With engineRequest=true, queryProductDetails has already reported
                            // the failure and cleared asyncOperation.
                            if (!ok) return;            // already reported as an error
                            // Cleared so the re-entry below passes its in-progress check; the
                            // re-entry sets it again.
                            asyncOperation = null;
                            // A successful query can still leave this product out (as unfetched),
                            // so the cache is checked again.
                            if (productDetailsById.get(productId) == null) {
                                reportError(OP_BUY_MARKET_ITEM, "Product not found");
                                return;
                            }
                            engineLaunchPurchaseFlow(activity, productId, consumable);
                        }
                    });
                    return;
                }
                // On OK nothing more happens here; onPurchasesUpdated later replies to the engine
                // and clears asyncOperation.
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams(details));
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // A disconnected answer marks the connection lost so the next pump starts a
                    // new attempt; the error is still reported below.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                        connectionLost(billingClient, "purchase answered " + responseText(result));
                    }
                    reportError(OP_BUY_MARKET_ITEM, responseText(result));
                    asyncOperation = null;
                }
            }
        }, () -> engineRequestFailed(OP_BUY_MARKET_ITEM));
    }

    // ---- New product prices ---------------------------------------------------------------------
    // The callback is answered exactly once, at the latest after NEW_PRODUCTS_TIMEOUT_MS.

    public void queryNewProducts(final DetailsCallback callback) {
        // Shared by the timeout, the list query and the one-by-one queries, so answer reaches the
        // callback only once whichever finishes first.
        final boolean[] answered = {false};
        final Runnable answer = () -> {
            if (answered[0]) return;
            answered[0] = true;
            // Reads the cache at that moment, so a partial set still counts. ok is true when at
            // least one new product has details.
            Map<String, ProductDetails> forShelf = newProductDetails();
            callback.onDetails(!forShelf.isEmpty(), forShelf);
        };
        // After the timeout fires, later answers still fill the cache and reach detailsListener,
        // but not this callback.
        main.postDelayed(() -> { if (!answered[0]) { logError("1.2.0 prices: no complete answer after " + NEW_PRODUCTS_TIMEOUT_MS + " ms (" + statusText() + ")"); answer.run(); } }, NEW_PRODUCTS_TIMEOUT_MS);
        // onFail is answer itself, so a connection that never comes still answers from whatever
        // the cache already holds.
        ensureReadyOrFail(new Runnable() {
            @Override public void run() {
                // Whatever the list query leaves missing is asked for one product at a time.
                queryProductDetails(newProductSkus(), new ProductDetailsCallback() {
                    @Override public void onDone(boolean ok, List<String> jsons) {
                        List<String> missing = new ArrayList<>();
                        for (String sku : newProductSkus()) {
                            if (productDetailsById.get(sku) == null) missing.add(sku);
                        }
                        // If the timer has already answered, answer returns at once and no single
                        // queries are sent.
                        if (missing.isEmpty() || answered[0]) { answer.run(); return; }
                        logError("1.2.0 prices: " + missing.size() + " missing after the list query (ok=" + ok + "), asking one by one");
                        // Queued again because the connection may have been lost during the list
                        // query.
                        ensureReadyOrFail(() -> {
                            // queryProductDetails calls each callback exactly once, by answer or
                            // by its own timeout, so the last one runs answer; with three missing
                            // products, answer runs after the third callback.
                            final int[] pending = {missing.size()};
                            for (String sku : missing) {
                                ArrayList<String> one = new ArrayList<>();
                                one.add(sku);
                                // engineRequest=false: failures here are not reported to the engine.
                                queryProductDetails(one, (ok1, jsons1) -> { if (--pending[0] == 0) answer.run(); }, false);
                            }
                        }, answer);
                    }
                }, false);
            }
        }, answer);
    }

    /**
     * Full ids are the package prefix plus each catalog short id.
     */
    private ArrayList<String> newProductSkus() {
        ArrayList<String> skus = new ArrayList<>();
        for (String productId : Catalog.newProductIds()) skus.add(PACKAGE_PREFIX + productId);
        return skus;
    }

    // Known details of the catalog's new products, keyed by short id.
    private Map<String, ProductDetails> newProductDetails() {
        // Keyed by short id, the form the callback and detailsListener use.
        Map<String, ProductDetails> shelf = new HashMap<>();
        for (String productId : Catalog.newProductIds()) {
            ProductDetails details = productDetailsById.get(PACKAGE_PREFIX + productId);
            if (details != null) shelf.put(productId, details);
        }
        return shelf;
    }

    // ---- Java console buy flow ------------------------------------------------------------------

    public void launchJavaPurchase(Activity activity, String productId, final FlowCallback callback) {
        // A purchase already in progress answers instead of starting a second one.
        if (activity == null) { callback.onFlowResult(FlowCallback.ERROR, "Activity is not ready"); return; }
        // Only a running buy blocks this; an engine market-items query in progress does not.
        if (javaFlow != null || KOP_BUY_MARKET_ITEM.equals(asyncOperation)) {
            callback.onFlowResult(FlowCallback.ERROR, "Another purchase is in progress");
            return;
        }
        final String fullId = PACKAGE_PREFIX + productId;
        // Set before queuing, so a second Java purchase is refused while this one waits for a
        // connection.
        javaFlow = callback;
        javaFlowSku = productId;
        // Hard deadline for the flow to open, whatever Google does.
        main.postDelayed(() -> {
            // The identity check keeps this timer from ending a later flow that reused the slot.
            if (javaFlow == callback && !flowLaunched)
                finishJavaFlow(FlowCallback.ERROR, "Google Play didn't answer (" + statusText() + ")");
        }, PURCHASE_WAIT_MS + QUERY_TIMEOUT_MS);
        // Reset after the flow is registered; both the deadline timer and purchaseWaiting read it.
        flowLaunched = false;
        ensureReadyOrFail(new Runnable() {
            @Override public void run() {
                if (javaFlow != callback) return;               // someone else finished it first
                ProductDetails details = productDetailsById.get(fullId);
                if (details != null) { startJavaFlow(activity, details); return; }
                ArrayList<String> ids = new ArrayList<>();
                ids.add(fullId);
                // engineRequest=false means a failure here ends only the Java flow and leaves
                // asyncOperation untouched.
                queryProductDetails(ids, (ok, jsons) -> {
                    ProductDetails d = productDetailsById.get(fullId);
                    // Checked after the query because the deadline timer may have finished this
                    // flow while the query waited.
                    if (javaFlow != callback) return;
                    // ok with no details means Play answered but did not return this product.
                    if (d == null) finishJavaFlow(FlowCallback.ERROR, ok ? "This item is not available right now" : "Google Play didn't answer (" + statusText() + ")");
                    else if (activity.isFinishing()) finishJavaFlow(FlowCallback.ERROR, "Activity is not ready");
                    else startJavaFlow(activity, d);
                }, false);
            }
        }, new Runnable() {
            @Override public void run() {
                // The identity check keeps a connection timeout from ending a newer flow.
                if (javaFlow == callback) finishJavaFlow(FlowCallback.ERROR, "Google Play didn't answer (" + statusText() + ")");
            }
        }, PURCHASE_WAIT_MS);
    }

    /**
     * Once true, the hard deadline no longer ends the flow; its result then comes only from
     * onPurchasesUpdated.
     */
    private boolean flowLaunched;       // the billing dialog has been launched for the Java flow

    private void startJavaFlow(Activity activity, ProductDetails details) {
        // Set even when the launch fails; finishJavaFlow then clears javaFlow, so purchaseWaiting
        // turns false either way.
        flowLaunched = true;
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams(details));
        int code = result.getResponseCode();
        // On OK the outcome arrives later through onPurchasesUpdated.
        if (code == BillingClient.BillingResponseCode.OK) return;
        if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Refresh ownership so the owned item is granted.
            refreshPurchases(null);
            // Reported without waiting for the refresh, whose purchases reach the listener and
            // engine on their own.
            finishJavaFlow(FlowCallback.ALREADY_OWNED, "");
            return;
        }
        if (code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) connectionLost(billingClient, "purchase answered " + responseText(result));
        finishJavaFlow(FlowCallback.ERROR, responseText(result));
    }

    // Queries owned purchases, hands them to the listener and the engine, and reports how many are owned.
    public void refreshPurchases(final SyncCallback syncCallback) {
        // If no connection comes before the deadline, the onFail below answers syncCallback with
        // (false, 0).
        ensureReadyOrFail(new Runnable() {
            @Override public void run() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        final boolean[] answered = {false};
        // If no reply comes within QUERY_TIMEOUT_MS, the timer answers (false, 0). A later reply
        // still processes purchases but does not call syncCallback a second time.
        main.postDelayed(() -> { if (!answered[0]) { answered[0] = true; queryUnanswered("purchases"); if (syncCallback != null) syncCallback.onSynced(false, 0); } }, QUERY_TIMEOUT_MS);
        // With this QA stall, only the timer answers.
        if ("queries".equals(QaHooks.billingStall())) { logError("QA: purchase query left unanswered"); return; }
        // Captured so a disconnected answer is blamed on the client that was queried;
        // connectionLost ignores it if that client has since been replaced.
        final BillingClient client = billingClient;
        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                onMain(() -> {
                    boolean late = answered[0];
                    answered[0] = true;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) connectionLost(client, "purchases answered " + responseText(result));
                        // A failed reply after the timeout is dropped, since the caller already
                        // heard (false, 0).
                        if (syncCallback != null && !late) syncCallback.onSynced(false, 0);
                        return;
                    }
                    // A successful answer replaces an earlier status such as "no answer
                    // (purchases)".
                    status = "connected";
                    int owned = 0;
                    List<String> jsons = new ArrayList<>();
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            // Only PURCHASED counts as owned; PENDING purchases are counted out,
                            // and handlePurchase skips them too.
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) owned++;
                            handlePurchase(purchase, containsConsumable(purchase), jsons);
                        }
                    }
                    // true marks a full query sync; onPurchasesUpdated passes false for a single
                    // update.
                    if (listener != null) { listener.onPurchasesSynced(true); }
                    // Sent as a market-items reply, and only when at least one purchased product
                    // produced JSON.
                    if (!jsons.isEmpty()) respondToEngine(OP_GET_MARKET_ITEMS, jsons);
                    if (syncCallback != null && !late) syncCallback.onSynced(true, owned);
                });
            }
        });
            }
        }, new Runnable() {
            @Override public void run() { if (syncCallback != null) syncCallback.onSynced(false, 0); }
        });
    }

    public interface FlowCallback {
        /**
         * Codes for onFlowResult; the message is empty except with ERROR.
         */
        int OK = 0, CANCELED = 1, ALREADY_OWNED = 2, PENDING = 3, ERROR = 4;
        void onFlowResult(int code, String message);
    }

    public interface PurchaseListener {
        void onTableProductOwned(Purchase purchase, String productId);
        /**
         * Returning true means the tickets were granted, which makes handlePurchase consume the
         * purchase.
         */
        boolean onTicketsPurchased(Purchase purchase, String productId);
        void onPurchasesSynced(boolean connected);
    }

    public interface SyncCallback { void onSynced(boolean googleConnected, int ownedProducts); }

    public interface DetailsListener { void onNewProductDetails(Map<String, ProductDetails> detailsById); }

    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The library may call from another thread; all field access happens after the hop to the
        // main thread.
        onMain(() -> {
        int responseCode = result.getResponseCode();
        // True only while an engine buy is outstanding; purchases from the Java flow arrive with
        // buying false.
        boolean buying = KOP_BUY_MARKET_ITEM.equals(asyncOperation);
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            List<String> jsons = new ArrayList<>();
            boolean gotPurchased = false;
            boolean gotPending = false;
            for (Purchase purchase : purchases) {
                // The engine's flag can only add consumption; it never keeps a catalog consumable
                // from being consumed.
                boolean consumable = buying
                        ? (currentPurchaseConsumable || containsConsumable(purchase))
                        : containsConsumable(purchase);
                handlePurchase(purchase, consumable, jsons);
                // Only the product of the Java buy flow decides how that flow ends.
                if (javaFlowSku != null && purchase.getProducts().contains(PACKAGE_PREFIX + javaFlowSku)) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) gotPurchased = true;
                    else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) gotPending = true;
                }
            }
            // false marks this as a single update rather than a full query sync.
            if (listener != null) listener.onPurchasesSynced(false);
            if (buying) {
                // The engine buy always gets a success reply, with an empty list when only PENDING
                // purchases came back, since handlePurchase adds no JSON for those.
                AllPinballGameServer.mGameServer.gameServerRespond(OP_BUY_MARKET_ITEM, true, jsons.toArray(new String[0]));
                asyncOperation = null;
            } else if (!jsons.isEmpty()) {
                respondToEngine(OP_GET_MARKET_ITEMS, jsons);
            }
            // If neither flag is set, the Java flow stays open and waits for another update for
            // its product.
            if (javaFlow != null) {
                if (gotPurchased) finishJavaFlow(FlowCallback.OK, "");
                else if (gotPending) finishJavaFlow(FlowCallback.PENDING, "");
            }
        } else {
            if (buying) {
                // OK with no purchases still counts as a failed buy.
                reportError(OP_BUY_MARKET_ITEM, responseCode == BillingClient.BillingResponseCode.OK ? "No purchase returned" : responseText(result));
                asyncOperation = null;
            }
            if (javaFlow != null) {
                if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
                    finishJavaFlow(FlowCallback.CANCELED, "");
                else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Refresh ownership so the owned item is granted.
                    refreshPurchases(null);
                    finishJavaFlow(FlowCallback.ALREADY_OWNED, "");
                } else finishJavaFlow(FlowCallback.ERROR, responseText(result));
            }
        }
        }); // onMain
    }

    private void finishJavaFlow(int code, String message) {
        // Cleared before the callback runs, so the callback can start a new Java purchase without
        // being refused.
        FlowCallback callback = javaFlow;
        javaFlow = null;
        javaFlowSku = null;
        if (callback != null) callback.onFlowResult(code, message);
    }

    // ---- Internals ------------------------------------------------------------------------------

    private BillingFlowParams flowParams(ProductDetails details) {
        // One product per flow, with no offer token set.
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details).build();
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(Arrays.asList(productDetailsParams)).build();
    }

    // Runs the action once connected, or onFail if no connection comes before the deadline.
    private void ensureReady(Runnable action) { ensureReadyOrFail(action, null); }

    /**
     * Engine requests wait REQUEST_WAIT_MS; the Java flow passes PURCHASE_WAIT_MS instead.
     */
    private void ensureReadyOrFail(Runnable action, Runnable onFail) {
        ensureReadyOrFail(action, onFail, REQUEST_WAIT_MS);
    }

    // The deadline is fixed when the request is made.
    private void ensureReadyOrFail(Runnable action, Runnable onFail, long waitMs) {
        // A null action only pumps, which may still start an attempt.
        if (action != null) {
            // For a request queued at 100 000 ms with the default wait, the deadline is 145 000
            // ms.
            pendingWhenReady.add(new Pending(action, onFail, now() + waitMs));
        }
        pump();
    }

    /**
     * While this is true, markLost keeps the lost client open.
     */
    private boolean purchaseInProgress() {
        return javaFlow != null || KOP_BUY_MARKET_ITEM.equals(asyncOperation);
    }

    // Runs on every change: serves waiting requests when connected, otherwise fails expired ones,
    // starts the next attempt if the plan allows it and schedules the next check.
    private void pump() {
        // Cancelled first so at most one check is ever scheduled.
        main.removeCallbacks(pumpTask);
        long now = now();
        // The plan can still report connected after the client stops being ready; that is settled
        // here before anything is served.
        if (plan.isConnected() && !billingClient.isReady()) markLost(billingClient, "the client is no longer ready", now);
        // Once connected, queued actions run at once and no check is scheduled, because nothing is
        // left waiting.
        if (plan.isConnected()) { drainPending(); return; }
        // Expired requests are removed first, so hasPending reflects only live requests when the
        // plan decides.
        failExpired(now);
        boolean hasPending = !pendingWhenReady.isEmpty();
        apply(plan.next(now, hasPending), now);
        // A negative value means the plan needs no check. Deadlines then shorten it: if the plan
        // asks for 5000 ms and a request expires in 1200 ms, the check runs after 1200 ms.
        long delay = plan.nextCheckIn(now, hasPending);
        for (Pending pending : pendingWhenReady) {
            long untilExpiry = Math.max(0, pending.deadline - now);
            delay = delay < 0 ? untilExpiry : Math.min(delay, untilExpiry);
        }
        if (delay >= 0) {
            // The 250 ms floor keeps very near deadlines from causing rapid back-to-back checks.
            main.postDelayed(pumpTask, Math.max(250, delay));
        }
    }

    private void apply(ConnectionPlan.Action action, long now) {
        // The oldest unanswered attempt is closed to make room; endQuietly accepts the null that
        // remove returns for an unknown id.
        if (action == ConnectionPlan.Action.CLOSE_OLDEST_AND_START) {
            int id = plan.closeOldest(now);
            logError("billing: attempt #" + id + " still unanswered, closing it");
            endQuietly(waiting.remove(id));
        }
        // Every action other than NONE starts exactly one new attempt.
        if (action != ConnectionPlan.Action.NONE) startAttempt(now);
    }

    private void startAttempt(long now) {
        final long startedAt = now;
        final int id = ++attemptSeq;
        // The first attempt uses the client built in the constructor.
        final BillingClient client = id == 1 ? billingClient : newClient();
        // Registered before startConnection so the answer can find and claim it.
        waiting.put(id, client);
        plan.started(id, now);
        logError("billing: connection attempt #" + id + " (" + plan.waitingCount() + " waiting)");
        // In this QA mode the attempt stays registered but never answers, so the plan's timing
        // decides when to close it.
        if ("setup".equals(QaHooks.billingStall())) { logError("QA: billing setup left unanswered"); return; }
        // QA hook: delays the setup answer until slowMs after the attempt started.
        final long slowMs = QaHooks.billingSlowMs();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult result) {
                // With slowMs 5000 and an answer after 1200 ms, handling is posted 3800 ms later.
                // With slowMs 0 the delay is negative and the answer is handled at once.
                long delay = slowMs - (now() - startedAt);
                if (delay > 0) main.postDelayed(() -> setupAnswered(id, client, result), delay);
                else onMain(() -> setupAnswered(id, client, result));
            }
            @Override public void onBillingServiceDisconnected() {
                onMain(() -> serviceDisconnected(id, client));
            }
        });
    }

    private void setupAnswered(int id, BillingClient client, BillingResult result) {
        long now = now();
        // remove claims the attempt. An id that is already gone was closed by apply or closeLive,
        // and its client was ended then.
        if (waiting.remove(id) == null) {
            logError("billing: attempt #" + id + " answered after it was closed: " + responseText(result));
            return;
        }
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Refused by the plan: keep no second connection.
            if (!plan.connected(id, now)) { endQuietly(client); return; }
            // This attempt won; close the others still open.
            billingClient = client;
            for (int closed : plan.closeLive(now, "closed, another try connected")) {
                endQuietly(waiting.remove(closed));
            }
            lastSetupError = "";
            status = "connected";
            logError("billing: connected on attempt #" + id + " (" + plan.summary(now) + ")");
            // pump now serves the queued actions on the new connection.
            pump();
            // The connection listener runs after the queued actions have run.
            if (connectionListener != null) connectionListener.run();
        } else {
            lastSetupError = responseText(result);
            status = "error " + lastSetupError;
            // The plan records the failure, and pump then decides whether and when to retry.
            plan.failed(id, now, "error " + lastSetupError);
            endQuietly(client);
            logError("billing: attempt #" + id + " failed: " + lastSetupError);
            pump();
        }
    }

    /**
     * An attempt still waiting counts as a failed attempt; the active client while connected
     * counts as a lost connection. Disconnects from clients that were already closed are ignored.
     */
    private void serviceDisconnected(int id, BillingClient client) {
        long now = now();
        if (waiting.remove(id) != null) {
            plan.failed(id, now, "disconnected");
            status = "disconnected";
            logError("billing: attempt #" + id + " disconnected before it connected");
            endQuietly(client);
            pump();
        } else if (client == billingClient && plan.isConnected()) {
            markLost(client, "disconnected", now);
            pump();
        }
    }

    private void connectionLost(BillingClient client, String reason) {
        // Only the current client while connected counts; errors from a replaced client change
        // nothing.
        if (client == billingClient && plan.isConnected()) { markLost(client, reason, now()); pump(); }
    }

    private void markLost(BillingClient client, String reason, long now) {
        // After this the plan is no longer connected, so pump starts new attempts.
        plan.lost(now, reason);
        status = "disconnected";
        logError("billing: connection lost (" + reason + ")");
        // A purchase in progress still needs this client, so it is not ended then.
        if (!purchaseInProgress()) endQuietly(client);
    }

    // Requests past their deadline are removed and told so through onFail.
    private void failExpired(long now) {
        // Collected first so removal doesn't disturb the loop. onFail runs only after removal, so
        // a callback that queues a new request keeps it.
        List<Pending> dead = new ArrayList<>();
        for (Pending pending : pendingWhenReady) {
            if (now >= pending.deadline) dead.add(pending);
        }
        if (dead.isEmpty()) return;
        pendingWhenReady.removeAll(dead);
        logError("billing: " + dead.size() + " request(s) gave up waiting for Google Play"
                + " (" + statusText() + "; " + plan.summary(now) + ")");
        for (Pending pending : dead) if (pending.onFail != null) pending.onFail.run();
    }

    private void drainPending() {
        while (!pendingWhenReady.isEmpty()) pendingWhenReady.remove(0).action.run();
    }

    private void queryUnanswered(String what) {
        // This status stays until the next successful answer or connection change.
        status = "no answer (" + what + ")";
        logError("billing: no answer to the " + what + " query after " + QUERY_TIMEOUT_MS + " ms");
    }

    private void endQuietly(BillingClient client) {
        if (client == null) return;
        // Exceptions are logged rather than thrown, so closing one client can't stop dispose or
        // pump from closing the rest.
        try { client.endConnection(); } catch (RuntimeException e) { logError("ending a billing client: " + e); }
    }

    private void queryProductsAndPurchases(ArrayList<String> skuList) {
        // Purchases are fetched first, then details, and the engine gets one reply listing
        // products and then purchases. If the purchase query fails, queryPurchases has already
        // reported the error and never calls back.
        queryPurchases(OP_GET_MARKET_ITEMS, false, new PurchasesCallback() {
            @Override public void onDone(List<String> purchaseJsons) {
                queryProductDetails(skuList, new ProductDetailsCallback() {
                    @Override public void onDone(boolean ok, List<String> productJsons) {
                        // A failed details query was already reported to the engine (engineRequest
                        // is true here).
                        if (!ok) return;
                        List<String> all = new ArrayList<>();
                        all.addAll(productJsons);
                        all.addAll(purchaseJsons);
                        AllPinballGameServer.mGameServer.gameServerRespond(OP_GET_MARKET_ITEMS, true, all.toArray(new String[0]));
                        asyncOperation = null;
                    }
                });
            }
        });
    }

    private void queryProductDetails(ArrayList<String> skuList, final ProductDetailsCallback callback) {
        queryProductDetails(skuList, callback, true);
    }

    // engineRequest: failures are also reported to the engine, as the running buy (9) or market
    // items (8), and end the async operation.
    private void queryProductDetails(ArrayList<String> skuList, final ProductDetailsCallback callback, boolean engineRequest) {
        // Every id is queried as a one-time in-app product.
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(BillingClient.ProductType.INAPP).build());
        }
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        final boolean[] answered = {false};
        // The timer marks the query unanswered, reports to the engine for engine requests, and
        // calls back with ok=false and an empty list.
        main.postDelayed(() -> { if (!answered[0]) { answered[0] = true; queryUnanswered("prices"); if (engineRequest) { reportError(operationOrDefault(), "no answer from Google Play"); asyncOperation = null; } callback.onDone(false, new ArrayList<String>()); } }, QUERY_TIMEOUT_MS);
        if ("queries".equals(QaHooks.billingStall())) { logError("QA: product query left unanswered"); return; }
        final BillingClient client = billingClient;
        client.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult) {
                onMain(() -> {
                    // A late success still updates the cache and detailsListener but not the
                    // callback; a late failure is only logged.
                    boolean late = answered[0];
                    answered[0] = true;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        logError("product details: " + responseText(result) + (late ? " (late)" : ""));
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) connectionLost(client, "prices answered " + responseText(result));
                        if (!late) {
                            if (engineRequest) { reportError(operationOrDefault(), responseText(result)); asyncOperation = null; }
                            callback.onDone(false, new ArrayList<String>());
                        }
                    } else {
                        List<String> jsons = new ArrayList<>();
                        Map<String, ProductDetails> fresh = new HashMap<>();
                        // The cache is keyed by full id, while fresh is keyed by short id and
                        // filtered to catalog new products.
                        for (ProductDetails details : productDetailsResult.getProductDetailsList()) {
                            productDetailsById.put(details.getProductId(), details);
                            jsons.add(productDetailsJson(details).toString());
                            String id = shortProductId(details.getProductId());
                            if (Catalog.newProductIds().contains(id)) fresh.put(id, details);
                        }
                        // Unfetched products are only logged; the callback still gets ok=true, so
                        // callers check the cache per product.
                        for (UnfetchedProduct unfetched : productDetailsResult.getUnfetchedProductList()) {
                            logError("product details not fetched: " + unfetched.getProductId()
                                    + " (status " + unfetched.getStatusCode() + ")");
                        }
                        if (late) logError("product details: late answer, " + fresh.size() + " new prices");
                        else status = "connected";
                        // detailsListener hears of new-product prices from any successful query,
                        // late ones included.
                        if (!fresh.isEmpty() && detailsListener != null) detailsListener.onNewProductDetails(fresh);
                        if (!late) callback.onDone(true, jsons);
                    }
                });
            }
        });
    }

    /**
     * operation is the engine code used for errors and replies; startupRestore keeps errors from
     * the engine.
     */
    private void queryPurchases(int operation, boolean startupRestore, final PurchasesCallback callback) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        final boolean[] answered = {false};
        // During startup restore the timer only updates status; otherwise it sends an error to the
        // engine and clears asyncOperation.
        main.postDelayed(() -> { if (!answered[0]) { answered[0] = true; queryUnanswered("purchases"); if (!startupRestore) { reportError(operation, "no answer from Google Play"); asyncOperation = null; } } }, QUERY_TIMEOUT_MS);
        if ("queries".equals(QaHooks.billingStall())) { logError("QA: purchase query left unanswered"); return; }
        final BillingClient client = billingClient;
        client.queryPurchasesAsync(params, new PurchasesResponseListener() {
            @Override public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                onMain(() -> {
                    boolean late = answered[0];
                    answered[0] = true;
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) connectionLost(client, "purchases answered " + responseText(result));
                        // A failure after the timeout is not reported a second time.
                        if (!startupRestore && !late) { reportError(operation, responseText(result)); asyncOperation = null; }
                        return;
                    } else if (late && callback != null) {
                        // The caller already got its timeout; the owned purchases still go to the engine.
                        List<String> jsons = new ArrayList<>();
                        // The JSON goes to the engine directly, because the caller's chain ended
                        // at the timeout.
                        if (purchases != null) for (Purchase purchase : purchases) handlePurchase(purchase, containsConsumable(purchase), jsons);
                        if (listener != null) { listener.onPurchasesSynced(true); }
                        if (!jsons.isEmpty()) respondToEngine(operation, jsons);
                        return;
                    }
                    List<String> jsons = new ArrayList<>();
                    // Purchases are granted, acknowledged or consumed here before the caller sees
                    // the JSON.
                    if (purchases != null) for (Purchase purchase : purchases) handlePurchase(purchase, containsConsumable(purchase), jsons);
                    if (listener != null) { listener.onPurchasesSynced(true); }
                    // With a callback, the JSON goes to the caller to be combined with product
                    // details; without one, only startup restore sends it.
                    if (callback != null) callback.onDone(jsons);
                    else if (startupRestore && !jsons.isEmpty()) respondToEngine(operation, jsons);
                });
            }
        });
    }

    /**
     * Called only on a timely success; failures and timeouts are reported separately.
     */
    private interface PurchasesCallback { void onDone(List<String> jsons); }

    public interface DetailsCallback {
        void onDetails(boolean ok, Map<String, ProductDetails> detailsById);
    }

    /**
     * ok is false on failure or timeout, and the list is then empty.
     */
    private interface ProductDetailsCallback { void onDone(boolean ok, List<String> jsons); }

    // Grants a purchased product, adds its engine JSON, then acknowledges or consumes it.
    private void handlePurchase(Purchase purchase, boolean consumable, List<String> jsons) {
        // Pending purchases get no grant, no JSON, no acknowledge and no consume.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        boolean answered = false;
        boolean grantedTicket = false;
        for (String productId : purchase.getProducts()) {
            // The short id decides which category the product falls in.
            String sku = shortProductId(productId);
            // Ticket packs add no engine JSON and are consumed only if the listener grants them.
            if (Catalog.isTixPack(sku)) {
                if (listener != null && listener.onTicketsPurchased(purchase, sku)) grantedTicket = true;
                continue;
            }
            if (Catalog.isNewTableProduct(sku)) {
                // One product carries several tables: one engine entry per table.
                if (listener != null) listener.onTableProductOwned(purchase, sku);
                for (String tableId : Catalog.tablesFor(sku)) {
                    Catalog.Table table = Catalog.table(tableId);
                    // Each entry uses the table's market id as its product id; a table id with no
                    // table is skipped.
                    if (table != null) jsons.add(purchaseJson(purchase, productId, table.marketId).toString());
                }
            } else {
                // Consumables get JSON but no listener call, and they don't set answered, so they
                // are consumed (when flagged) rather than acknowledged.
                if (CONSUMABLE_IDS.contains(sku)) {
                    jsons.add(purchaseJson(purchase, productId, normalizeProductId(productId)).toString());
                    continue;
                }
                if (listener != null) listener.onTableProductOwned(purchase, sku);
                jsons.add(purchaseJson(purchase, productId, normalizeProductId(productId)).toString());
            }
            // Only table products and other owned products reach this point.
            answered = true;
        }
        // Acknowledge owned products; consume granted tickets and consumables with nothing owned.
        if (!purchase.isAcknowledged() && answered) {
            AcknowledgePurchaseParams acknowledge = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            // The result is only logged; a failed acknowledge is not retried here.
            billingClient.acknowledgePurchase(acknowledge, result -> logDebug("acknowledge: " + responseText(result)));
        }
        // A granted ticket pack is consumed, and so is a consumable id when consumable is true; a
        // table product is only acknowledged.
        if (grantedTicket || (!answered && consumable)) {
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(consumeParams, (consumeResult, purchaseToken) -> logDebug("consume: " + responseText(consumeResult)));
        }
    }

    private boolean containsConsumable(Purchase purchase) {
        // True if any product in the purchase is listed as consumable.
        for (String productId : purchase.getProducts()) {
            if (CONSUMABLE_IDS.contains(shortProductId(productId))) return true;
        }
        return false;
    }

    private void respondToEngine(int operation, List<String> jsons) {
        AllPinballGameServer.mGameServer.gameServerRespond(operation, true, jsons.toArray(new String[0]));
    }

    /**
     * Price fields are added only when a one-time offer exists. A JSONException is logged and the
     * partly filled object is returned.
     */
    private JSONObject productDetailsJson(ProductDetails details) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", details.getProductId());
            json.put("type", BillingClient.ProductType.INAPP);
            json.put("title", details.getTitle());
            json.put("description", details.getDescription());
            ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
            if (offer != null) {
                json.put("price", offer.getFormattedPrice());
                json.put("price_amount_micros", offer.getPriceAmountMicros());
                json.put("price_currency_code", offer.getPriceCurrencyCode());
            }
        } catch (JSONException e) {
            logError(e.getMessage());
        }
        return json;
    }

    /**
     * productId is the normalized or market id with the prefix added, and originalProductId keeps
     * the id Play returned.
     */
    private JSONObject purchaseJson(Purchase purchase, String originalProductId, String productId) {
        JSONObject json = new JSONObject();
        try {
            json.put("productId", withPackagePrefix(productId));
            json.put("orderId", purchase.getOrderId());
            json.put("purchaseToken", purchase.getPurchaseToken());
            json.put("token", purchase.getPurchaseToken());
            json.put("purchaseTime", purchase.getPurchaseTime());
            int purchaseState = purchase.getPurchaseState();
            // PURCHASED is written as 0; any other state keeps its numeric value.
            json.put("purchaseState", purchaseState == Purchase.PurchaseState.PURCHASED ? 0 : purchaseState);
            json.put("acknowledged", purchase.isAcknowledged());
            json.put("originalProductId", originalProductId);
            json.put("packageName", purchase.getPackageName());
        } catch (JSONException e) {
            logError(e.getMessage());
        }
        return json;
    }

    private String normalizeProductId(String productId) {
        // The short id from Catalog.shortId is mapped through LEGACY_ALIASES, so a full "drag" id
        // comes back as "dragracing" without the prefix.
        String shortId = shortProductId(productId);
        String alias = LEGACY_ALIASES.get(shortId);
        return alias != null ? alias : shortId;
    }

    private String shortProductId(String productId) { return Catalog.shortId(productId); }

    private String withPackagePrefix(String productId) {
        // The check avoids a doubled prefix when the id is already full.
        return productId.startsWith(PACKAGE_PREFIX) ? productId : PACKAGE_PREFIX + productId;
    }

    private int operationOrDefault() {
        // Decides which engine operation gets a query error: the buy while one runs, otherwise
        // market items, including when nothing is running.
        return KOP_BUY_MARKET_ITEM.equals(asyncOperation) ? OP_BUY_MARKET_ITEM : OP_GET_MARKET_ITEMS;
    }

    private String responseText(BillingResult result) {
        // Produces "code:debug message", the form used in statuses, logs and engine errors.
        return result.getResponseCode() + ":" + result.getDebugMessage();
    }

    private void reportError(int operation, String errorText) {
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled; a"b becomes a\"b.
        String escaped = errorText == null ? "" : errorText.replace("\\", "\\\\").replace("\"", "\\\"");
        // Errors go as one JSON string, unlike success replies, which pass the operation and a
        // string array.
        AllPinballGameServer.mGameServer.gameServerRespond("{\"operation\":" + operation + ", \"result\":false, \"error\":\"" + escaped + "\"}");
    }

    private void logDebug(String msg) { AllPinballApplication.logD(TAG, msg); }
    private void logError(String msg) { AllPinballApplication.logE(TAG, msg); }
}
