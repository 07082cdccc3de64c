/*
 * Checks that EconomyState survives a JSON round trip and that empty or invalid saved data falls
 * back to a fresh state's values.
 */
package com.welvenex.software.pinballhd.collection.economy;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Rules of the saved economy state's JSON. */
public class EconomyStateTest {
	@Test
	public void jsonBothWays() throws Exception {
		// Every saved key is set to a value other than its default. The best score 5000000000 is
		// above the int range, so best scores must be read and written as long values.
		JSONObject saved = new JSONObject("{\"v\":1,\"firstOpenMs\":11,\"maxSeenMs\":12,\"tix\":13,\"powerballs\":14,"
				+ "\"tableTixLifetime\":15,\"spinProgress\":16,\"bankedSpins\":17,\"lastFreeSpinMs\":18,\"bonusSpinReady\":true,"
				+ "\"gamesFinished\":19,\"challengeBits\":{\"Arcade\":3},\"bestScores\":{\"Arcade\":5000000000},"
				+ "\"owned\":[\"Tanks\",\"Mafia\"],\"earnedUnlocks\":[\"Snow\"],\"payer\":true,\"promoBought\":true,"
				+ "\"grantedTokens\":[\"t1\",\"t2\"],\"offerPopupShown\":true,\"todDay\":\"2025-1-2\",\"todTable\":\"Vikings\","
				+ "\"todTriesUsed\":2,\"todBonusGranted\":true,\"todActiveTable\":\"Vikings\",\"lastInterstitialMs\":20,"
				+ "\"reviewRequests\":21,\"lastReviewMs\":22,\"gamesSinceReview\":23}");
		// Equal text shows that fromJson reads every key here and toJson writes each one back
		// unchanged.
		assertEquals(saved.toString(), EconomyState.fromJson(saved).toJson().toString());
	}

	@Test
	public void missingFieldsAndNegativeCountersGiveDefaults() throws Exception {
		String fresh = new EconomyState().toJson().toString();
		// A null object gives the same state as a new one.
		assertEquals(fresh, EconomyState.fromJson(null).toJson().toString());
		// Negative counters read back as their defaults, and blank names in owned and
		// grantedTokens are dropped, so the result matches a fresh state.
		assertEquals(fresh, EconomyState.fromJson(new JSONObject("{\"tix\":-5,\"powerballs\":-1,\"tableTixLifetime\":-2,"
				+ "\"spinProgress\":-3,\"bankedSpins\":-4,\"gamesFinished\":-6,\"todTriesUsed\":-7,\"reviewRequests\":-8,"
				+ "\"gamesSinceReview\":-9,\"owned\":[\"\"],\"grantedTokens\":[\"\"]}")).toJson().toString());
	}
}
