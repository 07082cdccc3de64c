package com.welvenex.software.pinballhd.collection.economy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parallel connection strategy.
 *
 * The class is a plain state machine with the timestamping done by
 * the caller (milliseconds of any clock): {@link #next} says when to
 * start the next attempt, {@link #started}/{@link #connected}/
 * {@link #failed}/{@link #lost} report what happened, and
 * {@link #summary} returns a readable log of the attempts.
 */
public final class ConnectionPlan {

    /** What the caller should do next. */
    public enum Action {
        /** Nothing now; check again later via {@link #nextCheckIn}. */
        NONE,
        /** Start a connect attempt now. */
        START,
        /** Give up on the oldest attempt and start a new one now. */
        CLOSE_OLDEST_AND_START
    }

    /** Retry backoff schedule after all attempts failed, in milliseconds. */
    static final long[] BACKOFF_MS = {2000, 4000, 8000, 15000, 30000};
    /** Start another attempt when none is connected this long after the last start. */
    static final long PARALLEL_AFTER_MS = 25000;
    /** Close the oldest attempt and start over after this long. */
    static final long ROTATE_AFTER_MS = 60000;
    /** A manual "try again" may start a new attempt after this long. */
    static final long TRY_AGAIN_AFTER_MS = 15000;
    /** At most this many attempts run in parallel. */
    static final int MAX_LIVE = 3;
    /** Attempts kept in memory for summaries, unless still running. */
    private static final int HISTORY = 20;
    /** Attempts shown in a summary besides the very first one. */
    static final int SUMMARY_TRIES = 3;

    /**
     * An attempt is live exactly while outcome is null. Every closing path sets outcome, which
     * removes it from live().
     */
    private static final class Attempt {
        final int id;
        final long startedAt;
        String outcome; // null while the attempt is still running
        boolean ok;
        long endedAt = -1;

        Attempt(int id, long startedAt) {
            this.id = id;
            this.startedAt = startedAt;
        }
    }

    /**
     * Kept in start order, so live() lists the oldest first and its last element is the newest
     * start.
     */
    private final List<Attempt> attempts = new ArrayList<>();
    /**
     * Held apart from the list so summary() can still show it after trimming drops it.
     */
    private Attempt first;
    private int tries;
    /**
     * -1 means no backoff is pending.
     */
    private long retryAt = -1;
    private int failuresInRow;
    private int connectedId = -1;
    private long connectedAt;

    /** Asks the plan what to do now; only meaningful while wanted and not connected. */
    public Action next(long now, boolean wanted) {
        if (connectedId != -1 || !wanted) {
            return Action.NONE;
        }
        List<Attempt> live = live();
        if (live.isEmpty()) {
            if (retryAt >= 0 && now < retryAt) {
                return Action.NONE;
            }
            return Action.START;
        }
        // All timing runs from the newest start. E.g. with starts at 0, 25000 and 50000, rotation
        // is due at 110000.
        long sinceLast = now - live.get(live.size() - 1).startedAt;
        if (live.size() < MAX_LIVE) {
            return sinceLast >= PARALLEL_AFTER_MS ? Action.START : Action.NONE;
        }
        return sinceLast >= ROTATE_AFTER_MS ? Action.CLOSE_OLDEST_AND_START : Action.NONE;
    }

    /** Milliseconds until {@link #next} may differ from NONE; -1 when not wanted or connected. */
    public long nextCheckIn(long now, boolean wanted) {
        if (connectedId != -1 || !wanted) {
            return -1;
        }
        List<Attempt> live = live();
        if (live.isEmpty()) {
            // With no backoff pending the answer is 0, meaning start now.
            return retryAt < 0 ? 0 : Math.max(0, retryAt - now);
        }
        long threshold = live.size() < MAX_LIVE ? PARALLEL_AFTER_MS : ROTATE_AFTER_MS;
        // E.g. two live attempts, the newest started at 10000, now 20000: 10000 + 25000 - 20000 =
        // 15000.
        return Math.max(0, live.get(live.size() - 1).startedAt + threshold - now);
    }

    /** Manual retry: clears the backoff, but does not start again right after the last start. */
    public Action tryAgain(long now) {
        if (connectedId != -1) {
            return Action.NONE;
        }
        // The next backoff after a manual retry starts again at the shortest delay.
        failuresInRow = 0;
        retryAt = -1;
        List<Attempt> live = live();
        if (live.isEmpty()) {
            return Action.START;
        }
        if (now - live.get(live.size() - 1).startedAt < TRY_AGAIN_AFTER_MS) {
            // recently started one still running; let it work for a while longer instead
            return Action.NONE;
        }
        return live.size() < MAX_LIVE ? Action.START : Action.CLOSE_OLDEST_AND_START;
    }

    public void started(int id, long now) {
        Attempt attempt = new Attempt(id, now);
        attempts.add(attempt);
        if (first == null) {
            first = attempt;
        }
        tries++;
        // Only ended attempts are trimmed from the front. A running one there stops trimming, so
        // the list may exceed HISTORY.
        while (attempts.size() > HISTORY && attempts.get(0).outcome != null) {
            attempts.remove(0);
        }
    }

    /** @return true when this attempt won the race and should be kept */
    public boolean connected(int id, long now) {
        Attempt attempt = find(id);
        // Only the first success wins. Later ones, and attempts already closed or failed, return
        // false.
        if (attempt == null || attempt.outcome != null || connectedId != -1) {
            return false;
        }
        attempt.outcome = "OK in " + seconds(now - attempt.startedAt);
        attempt.ok = true;
        attempt.endedAt = now;
        connectedId = id;
        connectedAt = now;
        failuresInRow = 0;
        retryAt = -1;
        return true;
    }

    /**
     * Closes all attempts that are still running, with the given reason.
     *
     * @return the ids to cancel
     */
    public List<Integer> closeLive(long now, String reason) {
        List<Integer> ids = new ArrayList<>();
        for (Attempt attempt : live()) {
            attempt.outcome = reason + " after " + seconds(now - attempt.startedAt);
            attempt.endedAt = now;
            ids.add(attempt.id);
        }
        return ids;
    }

    /** @return the id to cancel, or -1 when no attempt is running */
    public int closeOldest(long now) {
        List<Attempt> live = live();
        if (live.isEmpty()) {
            return -1;
        }
        // Oldest first, per the start order of the list.
        Attempt attempt = live.get(0);
        attempt.outcome = "no answer, closed after " + seconds(now - attempt.startedAt);
        attempt.endedAt = now;
        return attempt.id;
    }

    public void failed(int id, long now, String why) {
        Attempt attempt = find(id);
        if (attempt == null || attempt.outcome != null) {
            return;
        }
        attempt.outcome = why + " (" + seconds(now - attempt.startedAt) + ")";
        attempt.endedAt = now;
        // While a parallel attempt is still running, one failure schedules no backoff.
        if (live().isEmpty()) {
            backOff(now);
        }
    }

    public void lost(long now, String why) {
        if (connectedId == -1) {
            return;
        }
        Attempt attempt = find(connectedId);
        if (attempt != null) {
            // Appended to the "OK in ..." text, so the summary shows both the connect time and how
            // long the link held.
            attempt.outcome += ", " + why + " after " + seconds(now - connectedAt);
        }
        connectedId = -1;
        if (live().isEmpty()) {
            backOff(now);
        }
    }

    private void backOff(long now) {
        // The index is clamped: failures 0 to 3 wait 2000 to 15000 ms, the fifth and later all
        // wait 30000 ms.
        retryAt = now + BACKOFF_MS[Math.min(failuresInRow, BACKOFF_MS.length - 1)];
        failuresInRow++;
    }

    public boolean isConnected() {
        return connectedId != -1;
    }

    public int connectedId() {
        return connectedId;
    }

    public int waitingCount() {
        return live().size();
    }

    public long waitingMs(long now) {
        List<Attempt> live = live();
        return live.isEmpty() ? 0 : now - live.get(0).startedAt;
    }

    /**
     * Returns a compact human-readable log: the number of tries, runs of
     * consecutive tries with the same outcome collapsed, and only the
     * first try plus the last few.
     */
    public String summary(long now) {
        if (attempts.isEmpty()) {
            return "no tries yet";
        }
        List<Attempt> shown = new ArrayList<>();
        // Shows the last SUMMARY_TRIES attempts. The first is prepended unless it already heads
        // them, so it never appears twice.
        int from = Math.max(0, attempts.size() - SUMMARY_TRIES);
        if (attempts.get(from) != first) {
            shown.add(first);
        }
        shown.addAll(attempts.subList(from, attempts.size()));
        StringBuilder summary = new StringBuilder();
        summary.append("tries ").append(tries).append(':');
        int index = 0;
        while (index < shown.size()) {
            String outcome = describe(shown.get(index), now);
            int end = index;
            // Collapses only consecutive ids with identical text. Outcomes embed durations, so
            // runs merge only when the formatted times match too.
            while (end + 1 < shown.size()
                    && shown.get(end + 1).id == shown.get(end).id + 1
                    && describe(shown.get(end + 1), now).equals(outcome)) {
                end++;
            }
            summary.append(index == 0 ? " #" : "; #").append(shown.get(index).id);
            if (end > index) {
                summary.append("-#").append(shown.get(end).id);
            }
            summary.append(' ').append(outcome);
            index = end + 1;
        }
        return summary.toString();
    }

    private static String describe(Attempt attempt, long now) {
        return attempt.outcome != null
                ? attempt.outcome
                : "waiting " + seconds(now - attempt.startedAt);
    }

    private List<Attempt> live() {
        List<Attempt> live = new ArrayList<>();
        for (Attempt attempt : attempts) {
            if (attempt.outcome == null) {
                live.add(attempt);
            }
        }
        return live;
    }

    private Attempt find(int id) {
        for (Attempt attempt : attempts) {
            if (attempt.id == id) {
                return attempt;
            }
        }
        return null;
    }

    static String seconds(long ms) {
        // Under 10 s it shows one decimal, e.g. 2500 gives "2.5 s". From 10 s it truncates to
        // whole seconds, e.g. 12900 gives "12 s".
        return ms < 10000 ? String.format(Locale.US, "%.1f s", ms / 1000.0) : (ms / 1000) + " s";
    }
}
