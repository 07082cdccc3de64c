// Stand-in for the Mobile Ads initialization listener: MobileAds.initialize calls it at once.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
