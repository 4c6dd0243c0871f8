// Stand-in for Play Core in-app review, which no registry here serves: the members that the app calls.
// Requesting the flow succeeds with a ReviewInfo; launching it completes, as the review sheet closing.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    public Task<ReviewInfo> requestReviewFlow() { return new Task<>(new ReviewInfo()); }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) { return new Task<>(null); }
}
