/*
 * Drives the interstitial for GameActivity: it shows the ad as soon as it loads and keeps
 * showingInterstitialAd true only while the ad is open.
 */
package io.garbedor.app

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class GameAdListener(private val context: GameActivity) : AdListener() {

    companion object {
        private var TAG = "GameAdListener"
    }

    override fun onAdLoaded() {
        Log.i(TAG, "Ad loaded")

        context.interstitialAd?.show()
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.i(TAG, "Ad failed to load: $adError")

        // Resetting to false on failure or close hides the loading overlay again.
        context.showingInterstitialAd = false
    }

    override fun onAdOpened() {
        Log.i(TAG, "Ad opened")

        context.showingInterstitialAd = true
    }

    override fun onAdClosed() {
        Log.i(TAG, "Ad closed")

        context.showingInterstitialAd = false
    }
}
