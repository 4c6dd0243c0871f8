// Stand-in for AdMob (Google Mobile Ads), which no registry here serves: the members that the app calls.
package com.google.android.gms.ads;

public class LoadAdError {
}
