/*
 * Supplies test-time settings that other classes consult, such as ReviewPrompter choosing its
 * manager and logging. Each method returns a neutral value (null, zero, false, an empty list, or
 * the default it was passed) and the void ones do nothing, so callers take their normal paths.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * QA hooks. In this build every hook is inert and returns its default.
 */
public final class QaHooks {
    private QaHooks() {}

    static void load(Context context) {}

    static JSONObject takeSet() { return null; }

    static long clockOffsetMs() { return 0; }

    static List<String> takeInjectedPurchases() {
        return Collections.emptyList();
    }

    static int takeQaScore() { return 0; }

    public static String billingStall() { return ""; }

    /**
     * Hands the caller's default back unchanged.
     */
    static int trialSeconds(int dflt) { return dflt; }

    public static long billingSlowMs() { return 0; }

    static boolean useFakeReview() { return false; }
    static String testDeviceHash() { return null; }

    static boolean forceEea() { return false; }

    static void log(String key, String suffix) {}
}
