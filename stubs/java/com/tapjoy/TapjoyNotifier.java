// Stand-in for Tapjoy's balance callback; getTapPoints answers getUpdatePoints with the in-memory balance.
package com.tapjoy;

public interface TapjoyNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
