// Stand-in for Tapjoy's event callback; TJEvent.send only ever calls sendEventCompleted with no content.
package com.tapjoy;

public interface TJEventCallback {
    void sendEventCompleted(TJEvent event, boolean contentAvailable);

    void sendEventFail(TJEvent event, TJError error);

    void didRequestAction(TJEvent event, TJEventRequest request);

    void contentIsReady(TJEvent event, int status);

    void contentDidShow(TJEvent event);

    void contentDidDisappear(TJEvent event);
}
