// Stand-in for Tapjoy's connect callback; TapjoyConnect.requestTapjoyConnect calls connectSuccess at once.
package com.tapjoy;

public interface TapjoyConnectNotifier {
    void connectSuccess();

    void connectFail();
}
