// Stand-in for the UMP form-dismissed listener: the stand-in calls it at once with a null error.
package com.google.android.ump;

public interface OnConsentFormDismissedListener {
    void onConsentFormDismissed(FormError error);
}
