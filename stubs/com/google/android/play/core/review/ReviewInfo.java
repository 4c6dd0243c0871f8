// Stand-in for Play Core in-app review, which no registry here serves: the members that the app calls.
package com.google.android.play.core.review;

public class ReviewInfo {
}
