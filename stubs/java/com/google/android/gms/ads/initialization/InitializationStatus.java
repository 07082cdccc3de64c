// Stand-in for the Mobile Ads initialization status: an empty object handed to the completion listener.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
