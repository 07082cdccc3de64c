// Stand-in for the Mobile Ads error: holds a code; the stand-in SDK never reports one.
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
