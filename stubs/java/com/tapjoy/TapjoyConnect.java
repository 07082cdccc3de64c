// Stand-in for Tapjoy's connection: connecting always succeeds at once, the balance starts at 0 in memory,
// showOffers opens and closes at once with nothing earned, and spending takes from the balance or fails when short.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

/**
 * Points live only in this object and start at 0 in each process. The earned-points and video
 * notifiers are stored but never called, unlike Tapjoy, which reports earnings and video events
 * through them.
 */
public class TapjoyConnect {
    private static final String CURRENCY_NAME = "points";

    private static TapjoyConnect instance;

    private int points = 0;
    private TapjoyEarnedPointsNotifier earnedPointsNotifier;
    private TapjoyViewNotifier viewNotifier;
    private TapjoyVideoNotifier videoNotifier;

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey,
            Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
        if (instance == null) {
            instance = new TapjoyConnect();
        }
        if (notifier != null) {
            notifier.connectSuccess();
        }
    }

    // Null until requestTapjoyConnect has run.
    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
        earnedPointsNotifier = notifier;
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        viewNotifier = notifier;
    }

    public void setVideoNotifier(TapjoyVideoNotifier notifier) {
        videoNotifier = notifier;
    }

    public void getTapPoints(TapjoyNotifier notifier) {
        if (notifier != null) {
            notifier.getUpdatePoints(CURRENCY_NAME, points);
        }
    }

    public void showOffers() {
        if (viewNotifier != null) {
            viewNotifier.viewWillOpen(0);
            viewNotifier.viewDidOpen(0);
            viewNotifier.viewWillClose(0);
            viewNotifier.viewDidClose(0);
        }
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
        if (amount > points) {
            if (notifier != null) {
                notifier.getSpendPointsResponseFailed("Balance too low: " + points + " " + CURRENCY_NAME);
            }
            return;
        }
        points -= amount;
        if (notifier != null) {
            notifier.getSpendPointsResponse(CURRENCY_NAME, points);
        }
    }
}
