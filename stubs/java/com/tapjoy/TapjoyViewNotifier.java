// Stand-in for Tapjoy's offer-view callback; showOffers calls will-open, did-open, will-close, did-close with type 0.
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}
