// Stand-in for the Mobile Ads load error: an AdError; the stand-in SDK never reports one since every load fills.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code) {
        super(code);
    }
}
