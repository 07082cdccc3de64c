// Stand-in for Tapjoy's spend callback; spendTapPoints answers the new balance, or the failure when it is short.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
    void getSpendPointsResponse(String currencyName, int pointTotal);

    void getSpendPointsResponseFailed(String error);
}
