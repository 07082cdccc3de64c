package com.welvenex.software.pinballhd.collection.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Per-table progression and economy rules, kept free of Activity code. Holds the time/games/tix-earned
 * unlocks, the Table of the Day and its free tries, the points->tix rules, the weighted prize wheel,
 * and the old cumulative-table purchase rules.
 *
 * Time is read through an injected {@link Clock} and days through a {@link Days}. Nothing here touches Android.
 */
public final class Economy {

	/** The clock. */
	public interface Clock { long now(); }

	/** Local day boundaries for the Table of the Day. */
	public interface Days {
		/** Stable "local day" key. */
		String key(long nowMs);
		/** The day number for rotation arithmetic. */
		long index(long nowMs);
	}

	// ---- constants ----
	private static final long SNOW_UNLOCK_MS = 4 * 3600_000L;     // 4h after first open
	/**
	 * Finished games counted toward the Zombie unlock; QA games count too.
	 */
	private static final int ZOMBIE_GAMES_TO_FREE = 10;
	private static final int FANTASY_TIX_LIFETIME_TO_FREE = 100;
	private static final int SPIN_COST_TIX = 10;
	private static final int TIX_PER_SPIN = 20;                   // 20 table tix -> 1 banked spin
	private static final int FREE_SPIN_REFRESH_HOURS = 8;
	private static final int INTERSTITIAL_MIN_PLAY_MS = 10 * 60_000;
	private static final int INTERSTITIAL_COOLDOWN_MS = 10 * 60_000;
	private static final int REVIEW_COOLDOWN_DAYS = 30;
	/** Free tries per day on the Table of the Day. */
	private static final int TOD_FREE_TRIES = 2;

	/**
	 * OWNED beats every other status. LOCKED_TRIAL also covers names the catalog doesn't know.
	 */
	public enum Status { OWNED, FREE, TOD, LOCKED_TRIAL, LOCKED_PROGRESS }
	public enum SpinKind { FREE, BONUS, BANKED, PAID }

	private final EconomyState s;
	private final Clock clock;
	private final Days days;

	private final Random rng;

	/** Seedable RNG so the wheel distribution is deterministic under test. */
	public Economy(EconomyState state, Clock clock, Days days, Random rng) {
		this.s = state; this.clock = clock; this.days = days; this.rng = rng;
	}

	public EconomyState state() { return s; }
	public long now() { return clock.now(); }

	// ---- install / clock ----

	/** Call once per launch. Grants the starting wallet on the very first open. Returns true if this was the first open. */
	public boolean onLaunch() {
		// The first open is detected by firstOpenMs still being 0, the fresh-state default.
		long now = now();
		boolean first = s.firstOpenMs == 0;
		if (first) {
			s.firstOpenMs = now;
			s.tix += Catalog.START_TIX;
			s.powerballs += Catalog.START_POWERBALLS;
		}
		// A backwards clock change must never lock anything permanently.
		if (s.firstOpenMs > now) s.firstOpenMs = now;
		if (s.lastFreeSpinMs > now) s.lastFreeSpinMs = now;
		if (s.lastInterstitialMs > now) s.lastInterstitialMs = now;
		if (s.lastReviewMs > now) s.lastReviewMs = now;
		refreshEarnedUnlocks();
		// Called for its side effect: it rolls the Table of the Day over to the current local day.
		todayTable();
		return first;
	}

	// ---- the three unlock kinds ----

	public boolean owns(String table) { return s.owned.contains(table); }

	/** Every non-free table owned. */
	public boolean ownsAllTables() {
		// Unlike ownsAllPaidTables, this also requires the earn-by-progress tables to be bought.
		for (Catalog.Table t : Catalog.TABLES)
			if (t.kind != Catalog.Kind.FREE && !s.owned.contains(t.name)) return false;
		return true;
	}

	/** Every paid table owned. */
	public boolean ownsAllPaidTables() {
		for (Catalog.Table t : Catalog.TABLES)
			if (t.kind == Catalog.Kind.PAID && !s.owned.contains(t.name)) return false;
		return true;
	}

	/**
	 * Re-derive the time/game/tix-earned unlocks from the counters. Monotonic: once earned, a
	 * table stays "free". Returns true if any unlock newly changed (so the caller can persist).
	 */
	public boolean refreshEarnedUnlocks() {
		long now = now();
		boolean changed = false;
		// A firstOpenMs of 0 (no launch recorded yet) never unlocks Snow.
		if (!s.earnedUnlocks.contains("Snow") && s.firstOpenMs > 0
				&& now - s.firstOpenMs >= SNOW_UNLOCK_MS)
			changed |= s.earnedUnlocks.add("Snow");
		if (!s.earnedUnlocks.contains("Zombie") && s.gamesFinished >= ZOMBIE_GAMES_TO_FREE)
			changed |= s.earnedUnlocks.add("Zombie");
		if (!s.earnedUnlocks.contains("Fantasy") && s.tableTixLifetime >= FANTASY_TIX_LIFETIME_TO_FREE)
			changed |= s.earnedUnlocks.add("Fantasy");
		return changed;
	}

	public Status status(String table) {
		Catalog.Table t = Catalog.table(table);
		// An unknown table name is locked, never playable.
		if (t == null) return Status.LOCKED_TRIAL;
		if (s.owned.contains(table)) return Status.OWNED;
		switch (t.kind) {
			case FREE: return Status.FREE;
			case EARN_TIME:
			case EARN_GAMES:
			case EARN_TIX:
				return s.earnedUnlocks.contains(table) ? Status.FREE : Status.LOCKED_PROGRESS;
			case PAID:
			default:
				// Once a run has taken the last free try, the table stays TOD until that run ends,
				// so the game in progress isn't locked out. This call can also reset the day's
				// state, so status() may change what needs saving.
				if (table.equals(todayTable()) && (todTriesLeft() > 0 || table.equals(s.todActiveTable)))
					return Status.TOD;
				return Status.LOCKED_TRIAL;
		}
	}

	/** Can it be launched right now. */
	public boolean playable(String table) {
		Status st = status(table);
		return st == Status.OWNED || st == Status.FREE || st == Status.TOD;
	}

	/** Picker label ("LOCKED\n<1>14H 22M"), or null outside LOCKED_PROGRESS. */
	public String progressLabel(String table) {
		if (status(table) != Status.LOCKED_PROGRESS) return null;
		// Not null here: an unknown table never reaches LOCKED_PROGRESS.
		Catalog.Table t = Catalog.table(table);
		switch (t.kind) {
			case EARN_TIME: return "LOCKED\n<1>IN " + shortDuration(snowRemainingMs());
			case EARN_GAMES: return "LOCKED\n<1>" + Math.min(s.gamesFinished, ZOMBIE_GAMES_TO_FREE) + "/" + ZOMBIE_GAMES_TO_FREE + " GAMES";
			default: return "LOCKED\n<1>" + Math.min(s.tableTixLifetime, FANTASY_TIX_LIFETIME_TO_FREE) + "/" + FANTASY_TIX_LIFETIME_TO_FREE + " TIX";
		}
	}

	/** Sentence for a locked selector's hint text; null outside LOCKED_PROGRESS. */
	public String progressHint(String table) {
		Catalog.Table t = Catalog.table(table);
		if (t == null || status(table) != Status.LOCKED_PROGRESS) return null;
		switch (t.kind) {
			case EARN_TIME:
				return "Table available in " + longDuration(snowRemainingMs()) + ". " + t.title
						+ " opens 4 hours after you first played this version.";
			case EARN_GAMES:
				return "Play " + ZOMBIE_GAMES_TO_FREE + " games on any table to unlock " + t.title + ": "
						+ Math.min(s.gamesFinished, ZOMBIE_GAMES_TO_FREE) + "/" + ZOMBIE_GAMES_TO_FREE + ".";
			default:
				return "Earn " + FANTASY_TIX_LIFETIME_TO_FREE + " tickets on the tables to unlock " + t.title
						+ ": " + Math.min(s.tableTixLifetime, FANTASY_TIX_LIFETIME_TO_FREE) + "/" + FANTASY_TIX_LIFETIME_TO_FREE + ".";
		}
	}

	/** Picker label for the Table of the Day with its remaining free tries; null otherwise or during its active run. */
	public String todLabel(String table) {
		if (status(table) == Status.TOD && !table.equals(s.todActiveTable))
			return "PLAY\n<1>" + todTriesLeft() + " FREE LEFT";
		return null;
	}

	public long snowRemainingMs() {
		// Same four-hour window as the launch offer. Clamped so a passed deadline reads as 0.
		return Math.max(0, s.firstOpenMs + SNOW_UNLOCK_MS - now());
	}

	/** "13H 07M". */
	public static String shortDuration(long ms) {
		// Rounds up to whole minutes. For example, 3h 7m 1s gives 188 minutes, "3H 08M". Anything
		// under a minute, including 0, shows "1M".
		long mins = (ms + 59_999) / 60_000;
		long h = mins / 60, m = mins % 60;
		return h > 0 ? String.format(Locale.US, "%dH %02dM", h, m) : String.format(Locale.US, "%dM", Math.max(1, m));
	}

	/** "13h 07min" (for prose). */
	public static String longDuration(long ms) {
		long mins = (ms + 59_999) / 60_000;
		long h = mins / 60, m = mins % 60;
		return h > 0 ? String.format(Locale.US, "%dh %02dmin", h, m) : String.format(Locale.US, "%dmin", Math.max(1, m));
	}

	/** "3:07:12" for countdowns. */
	public static String clock(long ms) {
		// Hours don't wrap at 24. For example, 11_232_000 ms gives "3:07:12".
		long sec = Math.max(0, ms / 1000);
		return String.format(Locale.US, "%d:%02d:%02d", sec / 3600, (sec / 60) % 60, sec % 60);
	}

	// ---- Table of the Day + free tries ----

	/** The table of the day ("" when every paid table is owned or today's table has been bought). */
	public String todayTable() {
		long now = now();
		String day = days.key(now);
		// The first call on a new local day resets the tries, the bonus and the active run, and
		// picks a new table. Later purchases don't pick again; they only hide the promo for the
		// rest of the day.
		if (!day.equals(s.todDay)) {
			s.todDay = day;
			s.todTriesUsed = 0;
			s.todBonusGranted = false;
			s.todActiveTable = "";
			s.todTable = pickTodTable(days.index(now));
		}
		if (s.todTable.isEmpty() || s.owned.contains(s.todTable))
			return ""; // the promoted table has been bought since -> no promo today
		return s.todTable;
	}

	private String pickTodTable(long dayIndex) {
		List<Catalog.Table> pool = new ArrayList<>();
		for (Catalog.Table t : Catalog.paidTables())
			if (!s.owned.contains(t.name)) pool.add(t);
		// An empty pool leaves todTable empty for the whole day.
		if (pool.isEmpty()) return "";
		// Stride of 7 walks the not-yet-owned paid list as the day index increments.
		return pool.get((int) Math.floorMod(dayIndex * 7L + 3L, pool.size())).name;
	}

	public int todTriesLeft() {
		// The bonus raises the daily allowance from 2 to 3. Clamped because tries used can run
		// past the allowance.
		return Math.max(0, TOD_FREE_TRIES + (s.todBonusGranted ? 1 : 0) - s.todTriesUsed);
	}

	/** True when today's table exists, the day's tries are spent and the bonus try hasn't been granted yet. */
	public boolean todBonusAvailable() {
		String tod = todayTable();
		// Not offered during an active ToD run, even once its tries are gone.
		return !tod.isEmpty() && !s.todBonusGranted && todTriesLeft() == 0 && !tod.equals(s.todActiveTable);
	}

	/** After the opt-in rewarded ad: one extra try for today. */
	public void grantTodBonusTry() { todayTable(); s.todBonusGranted = true; }

	/** Count a ToD try at game start; QA starts don't use one. */
	public void onGameStart(String table, boolean isQa) {
		String tod = todayTable();
		// Starting any other table ends the active ToD run.
		if (!s.todActiveTable.isEmpty() && !s.todActiveTable.equals(table)) s.todActiveTable = "";
		// Every counted start uses a try, including restarting the same ToD table while tries
		// remain.
		if (!isQa && table.equals(tod) && !s.owned.contains(table) && todTriesLeft() > 0) {
			s.todTriesUsed++;
			s.todActiveTable = table;
		}
	}

	// ---- points -> tix ----

	/** tix per ball: <30 -> 0, 30-89.9 -> 1, >=90 -> 2. */
	public static int ballTix(double seconds) {
		if (seconds < 30.0) return 0;
		if (seconds < 90.0) return 1;
		return 2;
	}

	/** Ball-lost award. */
	public int onBallLost(double seconds) {
		// Ball tix also count toward Fantasy and banked spins.
		int t = ballTix(seconds);
		if (t > 0) addTableTix(t);
		return t;
	}

	/** What one finished game earned, for the game-over panel. */
	public static final class GameOverResult {
		public int tix;
		public boolean newBest;
		public boolean bankedSpin;
		public final List<String> challenges = new ArrayList<>();
	}

	/**
	 * One game finished. +1 tix, crossed score challenges, high score.
	 * QA runs earn no challenges and move no records.
	 */
	public GameOverResult onGameOver(String table, long score, long recordedBest, boolean qa) {
		GameOverResult r = new GameOverResult();
		// Snapshot used to report whether this game's tix completed a banked spin.
		int spinsBefore = s.bankedSpins;
		s.gamesFinished++;
		s.gamesSinceReview++;
		if (table.equals(s.todActiveTable)) s.todActiveTable = ""; // finished -> the try is spent
		Long bestObj = s.bestScores.get(table);
		// newBest compares against the larger of the caller's record and the stored score. The
		// stored score is replaced whenever it alone is beaten. A first-ever score (best 0) is
		// stored but never flagged as a new best.
		long best = Math.max(recordedBest, bestObj == null ? 0 : bestObj);
		r.newBest = !qa && best > 0 && score > best;
		if (!qa && score > (bestObj == null ? 0 : bestObj)) s.bestScores.put(table, score);
		// QA games still earn this 1 tix and still count as finished games.
		int tix = Catalog.FINISH_BONUS_TIX; // every completed game
		if (!qa) {
			long[] chs = Challenges.thresholds(table);
			int bits = s.challengeBits.containsKey(table) ? s.challengeBits.get(table) : 0;
			for (int i = 0; i < chs.length; i++) {
				// Bit i marks threshold i as done, so each challenge pays its 10 tix only once per
				// table. For example, a game that crosses two new thresholds earns 1 + 20 = 21
				// tix.
				int bit = 1 << i;
				if ((bits & bit) == 0 && score >= chs[i]) {
					bits |= bit;
					tix += Catalog.CHALLENGE_TIX;
					r.challenges.add(Challenges.title(table, i));
				}
			}
			s.challengeBits.put(table, bits);
		}
		addTableTix(tix);
		r.tix = tix;
		r.bankedSpin = s.bankedSpins > spinsBefore;
		refreshEarnedUnlocks(); // games count just changed (Zombie unlock)
		return r;
	}

	/** Credits table tix and accrues lifetime + spin progress. */
	private void addTableTix(int tix) {
		// Only table tix go through here. Shop, wheel and pack tix don't count toward Fantasy or
		// spins.
		s.tix += tix;
		s.tableTixLifetime += tix;
		s.spinProgress += tix;
		// The leftover carries over. For example, progress 15 plus 21 tix gives 36: one banked
		// spin and 16 carried.
		while (s.spinProgress >= TIX_PER_SPIN) {
			s.spinProgress -= TIX_PER_SPIN;
			s.bankedSpins++;
		}
	}

	// ---- shop: powerballs for tix ----

	public boolean buyPowerballs(int offerIndex) {
		if (offerIndex < 0 || offerIndex >= Catalog.POWERBALL_OFFERS.length) return false;
		// Each offer is a pair: count first, then tix cost.
		int count = Catalog.POWERBALL_OFFERS[offerIndex][0], cost = Catalog.POWERBALL_OFFERS[offerIndex][1];
		if (s.tix < cost) return false;
		s.tix -= cost;
		s.powerballs += count;
		return true;
	}

	/** Spends one stored powerball. */
	public boolean usePowerball() {
		if (s.powerballs <= 0) return false;
		s.powerballs--;
		return true;
	}

	// ---- shop: free spin + prize wheel ----

	public boolean freeSpinReady() { return freeSpinRemainingMs() == 0; }

	/**
	 * Ms until the next free spin is available; 0 means ready. The timer starts only once the free
	 * spin is actually taken (a fresh install can spin, then must wait the full refresh).
	 */
	public long freeSpinRemainingMs() {
		// 0 means never taken, so the first free spin is ready straight away.
		if (s.lastFreeSpinMs == 0) return 0;
		return Math.max(0, s.lastFreeSpinMs + FREE_SPIN_REFRESH_HOURS * 3600_000L - now());
	}

	public boolean canSpin(SpinKind k) {
		switch (k) {
			case FREE: return freeSpinReady();
			case BONUS: return s.bonusSpinReady;
			case BANKED: return s.bankedSpins > 0;
			case PAID: default: return s.tix >= SPIN_COST_TIX;
		}
	}

	public static final class SpinResult {
		public final int segment;
		public final boolean powerballs; // false -> tix
		public final int amount;
		SpinResult(int segment, boolean powerballs, int amount) {
			this.segment = segment; this.powerballs = powerballs; this.amount = amount;
		}
	}

	/** Consumes one spin of the given kind and pays out. Null when it couldn't be spun. */
	public SpinResult spin(SpinKind k) {
		// The spin is paid for before rolling, so a spin always pays out exactly once.
		if (!canSpin(k)) return null;
		switch (k) {
			case FREE:
				s.lastFreeSpinMs = now();
				// This only sets a flag, so at most one bonus spin is ever held.
				s.bonusSpinReady = true; // taking the free spin unlocks one bonus spin
				break;
			case BONUS: s.bonusSpinReady = false; break;
			case BANKED: s.bankedSpins--; break;
			case PAID: default: s.tix -= SPIN_COST_TIX; break;
		}
		// Column 2 holds each segment's weight out of a roll of 0-99. Column 0 is 1 for
		// powerballs, and column 1 is the amount. A roll past the summed weights stays on segment
		// 0.
		int roll = rng.nextInt(100);
		int seg = 0, acc = 0;
		for (int i = 0; i < Catalog.WHEEL.length; i++) {
			acc += Catalog.WHEEL[i][2];
			if (roll < acc) { seg = i; break; }
		}
		boolean balls = Catalog.WHEEL[seg][0] == 1;
		int amount = Catalog.WHEEL[seg][1];
		if (balls) s.powerballs += amount; else s.tix += amount;
		return new SpinResult(seg, balls, amount);
	}

	// ---- promo offer: 4 hours from first launch ----

	public boolean offerActive() {
		return offerRemainingMs() > 0 && !s.promoBought && !ownsAllPaidTables();
	}

	public long offerRemainingMs() {
		// Before any launch is recorded, the offer reads as expired.
		if (s.firstOpenMs == 0) return 0;
		return Math.max(0, s.firstOpenMs + SNOW_UNLOCK_MS - now());
	}

	// ---- purchases ----

	/** First-time rule for a delivered token: callers only act (and persist) when it returns true. */
	public boolean markTokenIfNew(String token) {
		if (token == null || token.isEmpty() || s.grantedTokens.contains(token)) return false;
		// The list is capped at MAX_TOKENS and the oldest token goes first. A token that has been
		// dropped counts as new again.
		s.grantedTokens.add(token);
		while (s.grantedTokens.size() > EconomyState.MAX_TOKENS) s.grantedTokens.remove(0);
		return true;
	}

	public boolean tokenGranted(String token) {
		return token != null && s.grantedTokens.contains(token);
	}

	/** Unlocks whatever a product ID grants. Returns true if any table was newly added. */
	public boolean applyOwnedProduct(String productId) {
		boolean changed = false;
		List<String> tables = Catalog.tablesFor(productId);
		for (String t : tables) changed |= s.owned.add(t);
		// Any table-granting product marks a payer, even if every table was already owned. Payers
		// never see interstitials.
		if (!tables.isEmpty()) s.payer = true;
		// Set even if the promo's tables were already owned, which ends the offer.
		if ("promo_arcade".equals(productId)) s.promoBought = true;
		return changed;
	}

	/** The promo pack's extra tix and powerballs. */
	public void grantPromoExtras() {
		s.tix += Catalog.PROMO_TIX;
		s.powerballs += Catalog.PROMO_POWERBALLS;
	}

	/** Credits a tix pack. Returns the amount added (0 for an unknown product). */
	public int grantTixPack(String productId) {
		Integer amount = Catalog.TIX_PACKS.get(productId);
		if (amount == null) return 0;
		s.tix += amount;
		return amount;
	}

	// ---- old versions: cumulative table purchases ----

	public boolean applyLegacyWallet(List<String> productIds) {
		boolean changed = false;
		// Only old cumulative table products are applied; any other ID in the list is ignored.
		for (String id : productIds) if (Catalog.isOldTableProduct(id)) changed |= applyOwnedProduct(id);
		return changed;
	}

	// ---- interstitial pacing (non-buyers only) ----

	public boolean interstitialAllowed() {
		long now = now();
		if (s.payer || s.firstOpenMs <= 0) return false;
		// Measured in wall time since the first open, not in time spent playing.
		if (now - s.firstOpenMs < INTERSTITIAL_MIN_PLAY_MS) return false;
		return s.lastInterstitialMs == 0 || now - s.lastInterstitialMs >= INTERSTITIAL_COOLDOWN_MS;
	}

	public void onInterstitialShown() { s.lastInterstitialMs = now(); }

	// ---- in-app review ----

	public boolean reviewDue(boolean likesGame, boolean posted, boolean interstitialDue) {
		if (posted || interstitialDue) return false;
		int games;
		// The first request counts every game ever finished. Later ones need 30 days since the
		// last request and count only games since then.
		if (s.reviewRequests == 0) {
			games = s.gamesFinished;
		} else {
			if (now() - s.lastReviewMs < REVIEW_COOLDOWN_DAYS * 86400_000L) return false;
			games = s.gamesSinceReview;
		}
		if (games < Catalog.REVIEW_MIN_GAMES) return false;
		// At least 3 games are always required. A player who likes the game qualifies at 3; anyone
		// else needs more than 10.
		return likesGame || games > Catalog.REVIEW_FALLBACK_GAMES;
	}

	public void onReviewRequested() {
		s.reviewRequests++;
		s.lastReviewMs = now();
		s.gamesSinceReview = 0;
	}
}
