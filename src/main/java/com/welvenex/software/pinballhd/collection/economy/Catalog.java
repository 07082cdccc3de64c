package com.welvenex.software.pinballhd.collection.economy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Static facts of the collection economy: tables, products and tuning values. */
public final class Catalog {
	/**
	 * Holds constants and lookups only.
	 */
	private Catalog() {}

	/** Package prefix of full product ids. */
	public static final String PREFIX = "com.welvenex.software.pinballhd.collection.";

	// ---- starting economy ------------------------------------------------------------

	public static final int FINISH_BONUS_TIX = 1;
	public static final int CHALLENGE_TIX = 10;
	public static final int START_POWERBALLS = 5;
	public static final int START_TIX = 15;
	public static final int TRIAL_SECONDS = 180;

	// ---- unlock mechanisms -----------------------------------------------------------

	public static final int PROMO_POWERBALLS = 10;
	/** Play time that unlocks Snow. */
	public static final long SNOW_UNLOCK_MS = 4L * 3600L * 1000L;
	public static final int ZOMBIE_UNLOCK_GAMES = 10;
	public static final int FANTASY_UNLOCK_TIX = 100;
	public static final long OFFER_MS = 4L * 3600L * 1000L;
	public static final int PROMO_TIX = 50;
	/**
	 * 8 h is 28,800,000 ms.
	 */
	public static final long FREE_SPIN_MS = 8L * 3600L * 1000L;
	public static final int PAID_SPIN_TIX = 10;
	public static final int TIX_PER_BANKED_SPIN = 20;
	public static final int TOD_FREE_TRIES = 2;

	// ---- review prompt ---------------------------------------------------------------

	public static final int REVIEW_MIN_GAMES = 3;
	public static final int REVIEW_FALLBACK_GAMES = 10;
	/**
	 * 30 days is 2,592,000,000 ms, which exceeds int range. The L suffixes keep the product in
	 * long.
	 */
	public static final long REVIEW_GAP_MS = 30L * 24L * 3600L * 1000L;

	// ---- ads -------------------------------------------------------------------------

	public static final long AD_GAP_MS = 10L * 60L * 1000L;
	/**
	 * 10 min is 600,000 ms.
	 */
	public static final long AD_GRACE_MS = 10L * 60L * 1000L;

	/**
	 * Only PAID tables get a store sku.
	 */
	public enum Kind { FREE, EARN_TIME, EARN_GAMES, EARN_TIX, PAID }

	/** One table on the carousel. {@code name} is the internal table id; {@code marketId}
	 *  keys its store products; {@code title} is shown to the player. */
	public static final class Table {
		/**
		 * name and marketId can differ, e.g. "Fourth" uses "dreamland". Neither can be derived
		 * from the other.
		 */
		public final String name;
		public final String marketId;
		public final String title;
		public final Kind kind;
		Table(String name, String marketId, String title, Kind kind) {
			this.name = name; this.marketId = marketId; this.title = title; this.kind = kind;
		}
		/** Store product id of a paid table ("tbl_" + marketId); null for other tables. */
		public String sku() { return kind == Kind.PAID ? "tbl_" + marketId : null; }
	}

	/**
	 * All tables: free ones first, then earned, then paid.
	 */
	public static final List<Table> TABLES = Collections.unmodifiableList(Arrays.asList(
		new Table("WildWest", "wildwest", "Wild West", Kind.FREE),
		new Table("Arcade", "arcade", "Arcade", Kind.FREE),
		new Table("Pirates", "pirates", "Pirates", Kind.FREE),
		new Table("Snow", "snow", "Snow", Kind.EARN_TIME),
		new Table("Zombie", "zombie", "Zombie", Kind.EARN_GAMES),
		new Table("Fantasy", "fantasy", "Fantasy", Kind.EARN_TIX),
		new Table("TheDeep", "thedeep", "The Deep", Kind.PAID),
		new Table("JungleStyle", "junglestyle", "Jungle Style", Kind.PAID),
		new Table("DaVinci", "davinci", "Da Vinci", Kind.PAID),
		new Table("Fourth", "dreamland", "Dream Land", Kind.PAID),
		new Table("Tanks", "tanks", "Tanks", Kind.PAID),
		new Table("DragRacing", "dragracing", "Street Racing", Kind.PAID),
		new Table("RedPlanet", "redplanet", "Red Planet", Kind.PAID),
		new Table("Vikings", "vikings", "Vikings", Kind.PAID),
		new Table("Mafia", "mafia", "Mafia", Kind.PAID),
		new Table("Halloween", "halloween", "Halloween", Kind.PAID)));

	/**
	 * Linear, case-sensitive match on name. Returns null when unknown.
	 */
	public static Table table(String name) {
		for (Table t : TABLES) if (t.name.equals(name)) return t;
		return null;
	}

	/**
	 * Matches marketId. Returns null when unknown.
	 */
	public static Table tableByMarketId(String marketId) {
		for (Table t : TABLES) if (t.marketId.equals(marketId)) return t;
		return null;
	}

	/** The paid tables, in catalog order. */
	public static List<Table> paidTables() {
		// Returns a new mutable list on each call.
		List<Table> paid = new ArrayList<Table>();
		for (Table t : TABLES) if (t.kind == Kind.PAID) paid.add(t);
		return paid;
	}

	// ---- products --------------------------------------------------------------------

	/** Legacy product that unlocks every table. */
	public static final String OLD_PACK = "pack1";
	/** Legacy product id for Street Racing. */
	public static final String OLD_DRAG_ALIAS = "drag";

	/** Unlocks every paid table. */
	public static final String ALL_PAID = "all_paid_tables";
	/** Promotional product that unlocks every table. */
	public static final String PROMO = "promo_arcade";

	/**
	 * Three-table bundles: product id to table names.
	 */
	public static final String BUNDLE_TSR = "bundle_tsr";
	public static final String BUNDLE_VMH = "bundle_vmh";

	public static final Map<String, List<String>> BUNDLES;
	static {
		// LinkedHashMap keeps TSR before VMH for bundleOf and newProductIds.
		Map<String, List<String>> b = new LinkedHashMap<String, List<String>>();
		// Entries must equal Table.name values, not marketIds.
		b.put(BUNDLE_TSR, Collections.unmodifiableList(Arrays.asList("Tanks", "DragRacing", "RedPlanet")));
		b.put(BUNDLE_VMH, Collections.unmodifiableList(Arrays.asList("Vikings", "Mafia", "Halloween")));
		BUNDLES = Collections.unmodifiableMap(b);
	}

	/**
	 * Tix packs: product id to tix granted.
	 */
	public static final Map<String, Integer> TIX_PACKS;
	static {
		// Insertion order fixes the order of the tix ids in newProductIds.
		Map<String, Integer> m = new LinkedHashMap<String, Integer>();
		m.put("tix_40", 40);
		m.put("tix_240", 240);
		m.put("tix_540", 540);
		m.put("tix_1200", 1200);
		TIX_PACKS = Collections.unmodifiableMap(m);
	}

	public static final Map<String, String> TIX_PACK_TITLES;
	static {
		// A HashMap keeps no order, so use this only for lookups.
		Map<String, String> titles = new HashMap<String, String>();
		titles.put("tix_40", "Starter Pack");
		titles.put("tix_240", "Standard Pack");
		titles.put("tix_540", "Pro Pack");
		titles.put("tix_1200", "Mega Pack");
		TIX_PACK_TITLES = Collections.unmodifiableMap(titles);
	}

	public static final String[] BUNDLE_TITLES = {"3-Table Bundle 1", "3-Table Bundle 2"};

	/** Consumable products of the old version. */
	public static final List<String> OLD_CONSUMABLES = Collections.unmodifiableList(
		Arrays.asList("extraball", "ballsaver", "multiball2"));

	// ---- Powerball offers ------------------------------------------------------------

	/** Powerball offers as {count, cost}. */
	public static final int[][] POWERBALL_OFFERS = {
		{1, 5}, {5, 20}, {20, 70}, {100, 300},
	};
	/**
	 * Parallel by index to POWERBALL_OFFERS.
	 */
	public static final String[] POWERBALL_TITLES = {
		"1 Powerball", "Bag of 5", "Box of 20", "Crate of 100",
	};

	/** Wheel segments as {prize kind, amount, weight}; the weights add up to 100. */
	public static final int[][] WHEEL = {
		{0, 5, 32}, {1, 1, 18}, {0, 10, 24}, {1, 2, 8},
		{0, 15, 11}, {1, 5, 2}, {0, 25, 4}, {0, 100, 1},
	};

	/** Internal names of the tables that a product unlocks. */
	public static List<String> tablesFor(String productId) {
		// productId must be non-null, or startsWith throws. The result is a new list and is empty
		// when nothing is unlocked.
		List<String> names = new ArrayList<String>();
		// Unlocks every table except WildWest, free ones included.
		if (PROMO.equals(productId) || OLD_PACK.equals(productId)) {
			for (Table t : TABLES) if (!"WildWest".equals(t.name)) names.add(t.name);
		} else if (ALL_PAID.equals(productId)) {
			for (Table t : paidTables()) names.add(t.name);
		} else if (BUNDLES.containsKey(productId)) {
			names.addAll(BUNDLES.get(productId));
		} else if (productId.startsWith("tbl_")) {
			// Strips the four-character "tbl_" prefix, e.g. "tbl_tanks" gives Tanks. Only PAID
			// tables count.
			Table t = tableByMarketId(productId.substring(4));
			if (t != null && t.kind == Kind.PAID) names.add(t.name);
		} else if (OLD_DRAG_ALIAS.equals(productId)) {
			names.add("DragRacing");
		} else {
			// A bare marketId unlocks any kind of table except wildwest, e.g. "snow" gives Snow.
			Table t = tableByMarketId(productId);
			if (t != null && !"wildwest".equals(productId)) names.add(t.name);
		}
		return names;
	}

	/** The bundle id that contains {@code tableName}; null if it is not bundled. */
	public static String bundleOf(String tableName) {
		// The first bundle in insertion order wins. Returns null when the table is not bundled.
		for (Map.Entry<String, List<String>> b : BUNDLES.entrySet()) {
			if (b.getValue().contains(tableName)) return b.getKey();
		}
		return null;
	}

	/** True for tix pack products. */
	public static boolean isTixPack(String productId) { return TIX_PACKS.containsKey(productId); }

	/** True for table products of the current catalog. */
	public static boolean isNewTableProduct(String productId) {
		if (BUNDLES.containsKey(productId) || ALL_PAID.equals(productId) || PROMO.equals(productId)) return true;
		// Unknown or non-paid "tbl_" ids are rejected.
		if (productId.startsWith("tbl_")) {
			Table t = tableByMarketId(productId.substring(4));
			return t != null && t.kind == Kind.PAID;
		}
		return false;
	}
	/**
	 * "tbl_" ids and the tix packs are not old products. Any bare marketId except "wildwest" is.
	 */
	public static boolean isOldTableProduct(String productId) {
		return OLD_PACK.equals(productId) || OLD_DRAG_ALIAS.equals(productId)
			|| (tableByMarketId(productId) != null && !"wildwest".equals(productId));
	}

	/** Product ids of the current catalog. */
	public static List<String> newProductIds() {
		// Order is paid skus in catalog order, then bundles, then ALL_PAID and PROMO, then tix
		// packs.
		List<String> ids = new ArrayList<String>();
		for (Table t : paidTables()) ids.add(t.sku());
		ids.addAll(BUNDLES.keySet());
		ids.add(ALL_PAID);
		ids.add(PROMO);
		ids.addAll(TIX_PACKS.keySet());
		return ids;
	}

	/**
	 * Strips the package prefix, or else everything up to the last dot, from a product id.
	 */
	public static String shortId(String productId) {
		// Null gives "".
		if (productId == null) return "";
		// e.g. PREFIX + "tix_40" gives "tix_40". "a.b.c" gives "c". An id with no dot comes back
		// unchanged.
		if (productId.startsWith(Catalog.PREFIX)) return productId.substring(Catalog.PREFIX.length());
		int dot = productId.lastIndexOf('.');
		return dot < 0 ? productId : productId.substring(dot + 1);
	}

}
