// Stand-in for the Play In-App Review factory: gives a manager whose request succeeds with a ReviewInfo
// and whose launch completes at once without showing a dialog (the same answers as FakeReviewManager).
package com.google.android.play.core.review;

import android.content.Context;

import com.google.android.play.core.review.testing.FakeReviewManager;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
