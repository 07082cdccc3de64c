// Stand-in for the Mobile Ads full-screen callback: the stand-in ads call onAdDismissedFullScreenContent right after show.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}
