/*
 * Maps each game id to three ascending score thresholds, one per challenge level, in a static
 * table filled once at class load. `count` and `title` both go through `thresholds`, so an unknown
 * id gives zero challenges and an empty title.
 */
package com.welvenex.software.pinballhd.collection.economy;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Score thresholds for the three challenges of each game.
 */
public final class Challenges {

    /**
     * Position here matches position in each threshold array, so index 0 names the lowest score
     * and index 2 the highest.
     */
    private static final String[] LEVELS = {"Good game", "Great game", "Expert game"};

    private static final Map<String, long[]> THRESHOLDS = new HashMap<>();

    static {
        // Good, great and expert score per game id.
        THRESHOLDS.put("WildWest", new long[]{500000, 1500000, 3500000});
        THRESHOLDS.put("Arcade", new long[]{150000, 500000, 1200000});
        THRESHOLDS.put("Pirates", new long[]{700000, 2000000, 5000000});
        THRESHOLDS.put("Snow", new long[]{450000, 1400000, 3500000});
        THRESHOLDS.put("Zombie", new long[]{500000, 1500000, 4000000});
        THRESHOLDS.put("Fantasy", new long[]{500000, 1500000, 4000000});
        THRESHOLDS.put("TheDeep", new long[]{750000, 2000000, 5000000});
        THRESHOLDS.put("JungleStyle", new long[]{450000, 1400000, 3500000});
        THRESHOLDS.put("DaVinci", new long[]{450000, 1300000, 3500000});
        THRESHOLDS.put("Fourth", new long[]{500000, 1500000, 4000000});
        THRESHOLDS.put("Tanks", new long[]{450000, 1400000, 3500000});
        THRESHOLDS.put("DragRacing", new long[]{300000, 900000, 2200000});
        THRESHOLDS.put("RedPlanet", new long[]{500000, 1500000, 4000000});
        THRESHOLDS.put("Vikings", new long[]{500000, 1500000, 4000000});
        THRESHOLDS.put("Mafia", new long[]{500000, 1500000, 4000000});
        THRESHOLDS.put("Halloween", new long[]{750000, 2000000, 5000000});
    }

    private Challenges() {
    }

    /** The thresholds, ascending. Empty when none are known. */
    public static long[] thresholds(String gameId) {
        long[] known = THRESHOLDS.get(gameId);
        // A missing id, including null, which HashMap accepts, gets a fresh empty array instead of
        // null.
        return known != null ? known : new long[0];
    }

    /** Number of challenges - 0 when no thresholds are known. */
    public static int count(String gameId) {
        return thresholds(gameId).length;
    }

    /** Title of challenge {@code index}, e.g. "Great game: score 1,500,000". */
    public static String title(String gameId, int index) {
        long[] thresholds = thresholds(gameId);
        // Out-of-range indexes return "" before either array is read.
        if (index < 0 || index >= thresholds.length) {
            return "";
        }
        // Locale.US keeps comma grouping on every device; for example, "Arcade" with index 1 gives
        // "Great game: score 500,000".
        return LEVELS[index] + ": score " + NumberFormat.getIntegerInstance(Locale.US).format(thresholds[index]);
    }
}
