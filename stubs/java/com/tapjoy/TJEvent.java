// Stand-in for a Tapjoy placement event; content is never available, so send reports completion with no content at once.
package com.tapjoy;

import android.content.Context;

public class TJEvent {
    private final TJEventCallback callback;
    private boolean preload;

    public TJEvent(Context context, String name, TJEventCallback callback) {
        this.callback = callback;
    }

    public void enablePreload(boolean preload) {
        this.preload = preload;
    }

    public void send() {
        if (callback != null) {
            callback.sendEventCompleted(this, false);
        }
    }
}
