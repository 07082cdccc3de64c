// Stand-in for Tapjoy's logger; i(tag, message) writes through android.util.Log.i.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
    private TapjoyLog() {
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
