/*
 * Requests a Play in-app review in two asynchronous steps: requestReviewFlow fetches a review
 * info, and only if that succeeds does launchReviewFlow show it over the given activity. The
 * manager is built once from the application context, the library's fake one when QaHooks asks for
 * it and the real one otherwise; each step is logged through QaHooks.
 */
package com.welvenex.software.pinballhd.collection.economy;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

/** Asks Play for an in-app review; Play decides whether the dialog actually shows. */
public final class ReviewPrompter {

    private final ReviewManager manager;

    public ReviewPrompter(Context context) {
        Context app = context.getApplicationContext();
        this.manager = QaHooks.useFakeReview()
                ? new FakeReviewManager(app)
                : ReviewManagerFactory.create(app);
    }

    public void request(Activity activity) {
        // A null activity returns before any request or log.
        if (activity == null) return;
        QaHooks.log("review", "requested");
        manager.requestReviewFlow().addOnCompleteListener(request -> {
            if (!request.isSuccessful()) { QaHooks.log("review", "request failed"); return; }
            manager.launchReviewFlow(activity, request.getResult())
                    .addOnCompleteListener(ignored -> QaHooks.log("review", "flow finished"));
        });
    }
}
