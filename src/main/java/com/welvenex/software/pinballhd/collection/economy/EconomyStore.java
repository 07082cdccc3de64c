package com.welvenex.software.pinballhd.collection.economy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

/**
 * SharedPreferences home of {@link EconomyState}, and the wiring point that injects the real clock
 * (shifted by {@link QaHooks}) and local days into {@link Economy}. Saves commit synchronously.
 */
public final class EconomyStore {

	private static final String PREFS = "pb_economy";
	private static final String KEY = "state";

	private final SharedPreferences prefs;
	private final Economy economy;

	public EconomyStore(Context ctx) {
		prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		EconomyState state;
		try {
			String raw = prefs.getString(KEY, null);
			// A missing key means a fresh install.
			state = raw == null ? new EconomyState() : EconomyState.fromJson(new JSONObject(raw));
		} catch (Exception e) {
			// A corrupt blob loses the progress (fresh wallet) rather than crashing the app.
			state = new EconomyState();
		}
		Economy.Clock clock = new Economy.Clock() {
			// QaHooks shifts every time-based rule at once: unlocks, spins, the offer, pacing and
			// the daily roll.
			@Override public long now() { return System.currentTimeMillis() + QaHooks.clockOffsetMs(); }
		};
		Economy.Days days = new Economy.Days() {
			@Override public String key(long t) {
				Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
				// Calendar months are zero-based, hence the +1. The key is compared only for
				// equality, so the lack of zero padding doesn't matter.
				return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
			}
			@Override public long index(long t) {
				Calendar c = Calendar.getInstance(); c.setTimeInMillis(t);
				// Shifts UTC to local time before dividing, so the index changes at local
				// midnight. For example, 23:30 UTC at UTC+2 is already the next day.
				return Math.floorDiv(t + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET), 86_400_000L);
			}
		};
		economy = new Economy(state, clock, days, new Random());
	}

	public Economy economy() { return economy; }

	/** Persist now. */
	public void save() {
		// commit() blocks until written, so state survives an immediate process kill.
		prefs.edit().putString(KEY, economy.state().toJson().toString()).commit();
	}

	/** Deletes the stored economy state. */
	public static void wipe(Context ctx) {
		// Only the stored copy goes. A live EconomyStore keeps its state in memory, and a later
		// save() writes that state back.
		ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit().remove(KEY).commit();
	}
}
