/*
 * Holds every persisted economy field that Economy reads and mutates: the wallet, progress
 * counters, ownership sets, Table of the Day state and ad or review pacing. toJson writes each
 * field under its own name plus a version under "v". fromJson reads each key back with opt*
 * defaults, so a missing key yields zero, false or an empty string. It also clamps int counters to
 * zero or more and drops empty strings from the token list and the string sets.
 */
package com.welvenex.software.pinballhd.collection.economy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All persisted economy state, with JSON conversion both ways.
 * Unknown/missing fields fall back to fresh-install defaults.
 */
public final class EconomyState {

	static final int VERSION = 1;
	/**
	 * Economy.markTokenIfNew removes index 0 while grantedTokens is larger than this, so adding a
	 * 301st token evicts the oldest one.
	 */
	static final int MAX_TOKENS = 300;

	// ---- identity / clocks ----
	public long firstOpenMs;  // wall clock at the very first launch
	public long maxSeenMs;

	// ---- currencies ----
	public int tix;
	public int powerballs;
	public int tableTixLifetime; // every tix ever earned from the tables (Fantasy progress); never drops
	/**
	 * Economy.addTableTix keeps this below 20 tix by converting each full 20 into a banked spin.
	 * For example, 18 plus 5 becomes 3 with one more banked spin.
	 */
	public int spinProgress;     // table tix toward the next banked spin
	public int bankedSpins;

	// ---- spins ----
	public long lastFreeSpinMs; // 0 = never spun: first free spin is available immediately
	public boolean bonusSpinReady; // one extra spin, unlocked by taking the free spin

	// ---- progress / challenges ----
	public int gamesFinished;
	/**
	 * Maps a table name to a bitmask. Bit i is set once challenge threshold i for that table has
	 * been reached, so each challenge pays only once.
	 */
	public final Map<String, Integer> challengeBits = new TreeMap<>();
	public final Map<String, Long> bestScores = new TreeMap<>();

	// ---- ownership ----
	public final Set<String> owned = new LinkedHashSet<>();
	public final Set<String> earnedUnlocks = new LinkedHashSet<>(); // Snow/Zombie/Fantasy, once earned
	public boolean payer;
	public boolean promoBought;
	/**
	 * Kept as a list, in arrival order, so the oldest token is the one evicted at the cap.
	 */
	public final List<String> grantedTokens = new ArrayList<>(); // purchase first-time-grant dedupe
	public boolean offerPopupShown;

	// ---- Table of the Day ----
	public String todDay = "";
	public String todTable = "";
	public int todTriesUsed;
	public boolean todBonusGranted;
	/** Table of the ToD run in progress; cleared when that game ends, another table starts or the day changes. */
	public String todActiveTable = "";

	// ---- monetization pacing / review ----
	public long lastInterstitialMs;
	public int reviewRequests;
	public long lastReviewMs;
	public int gamesSinceReview;

	public JSONObject toJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("v", VERSION);
			o.put("firstOpenMs", firstOpenMs);
			o.put("maxSeenMs", maxSeenMs);
			o.put("tix", tix);
			o.put("powerballs", powerballs);
			o.put("tableTixLifetime", tableTixLifetime);
			o.put("spinProgress", spinProgress);
			o.put("bankedSpins", bankedSpins);
			o.put("lastFreeSpinMs", lastFreeSpinMs);
			o.put("bonusSpinReady", bonusSpinReady);
			o.put("gamesFinished", gamesFinished);
			o.put("challengeBits", new JSONObject(challengeBits));
			JSONObject scores = new JSONObject();
			// longValue() unboxes so the put(String, long) overload is used.
			for (Map.Entry<String, Long> e : bestScores.entrySet()) scores.put(e.getKey(), e.getValue().longValue());
			o.put("bestScores", scores);
			o.put("owned", new JSONArray(owned));
			o.put("earnedUnlocks", new JSONArray(earnedUnlocks));
			o.put("payer", payer);
			o.put("promoBought", promoBought);
			o.put("grantedTokens", new JSONArray(grantedTokens));
			o.put("offerPopupShown", offerPopupShown);
			o.put("todDay", todDay);
			o.put("todTable", todTable);
			o.put("todTriesUsed", todTriesUsed);
			o.put("todBonusGranted", todBonusGranted);
			o.put("todActiveTable", todActiveTable);
			o.put("lastInterstitialMs", lastInterstitialMs);
			o.put("reviewRequests", reviewRequests);
			o.put("lastReviewMs", lastReviewMs);
			o.put("gamesSinceReview", gamesSinceReview);
		} catch (JSONException e) {
			// Rethrown unchecked, so callers such as EconomyStore.save need no checked-exception
			// handling.
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static EconomyState fromJson(JSONObject o) {
		EconomyState s = new EconomyState();
		// A null object gives a fresh state with firstOpenMs 0, so the next Economy.onLaunch
		// treats the launch as the first open and grants the starting wallet again.
		if (o == null) return s;
		s.firstOpenMs = o.optLong("firstOpenMs");
		s.maxSeenMs = o.optLong("maxSeenMs");
		// Clamps stored negatives to zero. For example, a stored tix of -5 loads as 0.
		s.tix = nonNeg(o.optInt("tix"));
		s.powerballs = nonNeg(o.optInt("powerballs"));
		s.tableTixLifetime = nonNeg(o.optInt("tableTixLifetime"));
		s.spinProgress = nonNeg(o.optInt("spinProgress"));
		s.bankedSpins = nonNeg(o.optInt("bankedSpins"));
		s.lastFreeSpinMs = o.optLong("lastFreeSpinMs");
		s.bonusSpinReady = o.optBoolean("bonusSpinReady");
		s.gamesFinished = nonNeg(o.optInt("gamesFinished"));
		JSONObject bits = o.optJSONObject("challengeBits");
		if (bits != null) for (Iterator<String> it = bits.keys(); it.hasNext(); ) {
			String k = it.next();
			// Bitmask values are taken as stored, with no clamping.
			s.challengeBits.put(k, bits.optInt(k));
		}
		JSONObject scores = o.optJSONObject("bestScores");
		if (scores != null) for (Iterator<String> it = scores.keys(); it.hasNext(); ) {
			String k = it.next();
			s.bestScores.put(k, scores.optLong(k));
		}
		readStrings(o.optJSONArray("owned"), s.owned);
		readStrings(o.optJSONArray("earnedUnlocks"), s.earnedUnlocks);
		s.payer = o.optBoolean("payer");
		s.promoBought = o.optBoolean("promoBought");
		JSONArray toks = o.optJSONArray("grantedTokens");
		if (toks != null) for (int i = 0; i < toks.length(); i++) {
			// Empty or non-string entries become "" and are skipped. The MAX_TOKENS cap is not
			// applied here; it is applied on the next markTokenIfNew call.
			String tok = toks.optString(i, "");
			if (!tok.isEmpty()) s.grantedTokens.add(tok);
		}
		s.offerPopupShown = o.optBoolean("offerPopupShown");
		// Economy.todayTable compares this with the current day key. Any mismatch, including a
		// missing value, resets the tries and the bonus try and picks a new table.
		s.todDay = o.optString("todDay", "");
		s.todTable = o.optString("todTable", "");
		s.todTriesUsed = nonNeg(o.optInt("todTriesUsed"));
		s.todBonusGranted = o.optBoolean("todBonusGranted");
		s.todActiveTable = o.optString("todActiveTable", "");
		s.lastInterstitialMs = o.optLong("lastInterstitialMs");
		s.reviewRequests = nonNeg(o.optInt("reviewRequests"));
		s.lastReviewMs = o.optLong("lastReviewMs");
		s.gamesSinceReview = nonNeg(o.optInt("gamesSinceReview"));
		return s;
	}

	private static int nonNeg(int v) { return Math.max(0, v); }

	private static void readStrings(JSONArray a, Set<String> into) {
		if (a == null) return;
		for (int i = 0; i < a.length(); i++) {
			String v = a.optString(i, "");
			if (!v.isEmpty()) into.add(v);
		}
	}
}
