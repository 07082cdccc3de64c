// Stand-in for Tapjoy's earned-points callback; it is only kept, never called, since nothing is ever earned.
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
    void earnedTapPoints(int amount);
}
