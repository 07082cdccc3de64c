// Stand-in for Play In-App Review info: an empty token passed from requestReviewFlow to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {
}
