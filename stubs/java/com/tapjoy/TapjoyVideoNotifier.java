// Stand-in for Tapjoy's video callback; it is only kept, never called, since no video ever plays.
package com.tapjoy;

public interface TapjoyVideoNotifier {
    void videoStart();

    void videoError(int statusCode);

    void videoComplete();
}
