/*
 * Routes messages posted from the game's web page to native features. postMessage parses a JSON
 * string with a "name" and a "data" object, then branches on the name. Depending on the name it
 * logs, loads an interstitial ad on the UI thread, runs the Play review flow, opens a share
 * chooser, forwards a purchase to the activity's storeManager, or fires haptic feedback. It shares
 * state with the GameActivity it holds, such as interstitialAd and showingInterstitialAd.
 * Malformed messages are logged rather than thrown.
 */
package io.garbedor.app

import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import com.google.android.gms.ads.AdRequest
import com.google.android.play.core.review.ReviewManagerFactory
import org.json.JSONObject

class GameWrapperJSInterface(private val context: GameActivity) {
  companion object {
    var TAG = "GameWrapperJSInterface"
  }

  @JavascriptInterface
  fun postMessage(messageRaw: String) {
    Log.d(TAG, "JS message: $messageRaw")

    // Parse JSON
    try {
      val json = JSONObject(messageRaw)
      val name = json.getString("name")
      // getJSONObject throws when "data" is absent, so every message needs a data object even if
      // its branch ignores it. For example, {"name":"prompt_rating"} alone ends in the catch
      // below.
      val data = json.getJSONObject("data")

      when (name) {
        "load_audio" -> {
          Log.e(TAG, "Native audio not supported on Android.")
        }

        "play_audio" -> {
          Log.e(TAG, "Native audio not supported on Android.")
        }

        "show_interstitial_ad" -> {
          if (context.interstitialAd == null) {
            Log.w(TAG, "Interstitial ads not enabled")
            return
          }

          // Load interstitial and mark it as showing
          context.runOnUiThread {
            // The null check above runs on the JavaScript bridge thread, so this safe call checks
            // again inside the UI-thread block.
            context.interstitialAd?.loadAd(AdRequest.Builder().build())
            context.showingInterstitialAd = true
          }
        }

        "prompt_rating" -> {
          // Prompt
          val manager = ReviewManagerFactory.create(context)
          val request = manager.requestReviewFlow()

          request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
              Log.i(TAG, "Successfully requested review: ${request.result.toString()}")
              // Launching needs the ReviewInfo in request.result, so it only happens after the
              // request succeeds.
              val flow = manager.launchReviewFlow(context, request.result)

              flow.addOnCompleteListener { _ ->
                Log.i(TAG, "Prompt review complete: ${request.result.toString()}")
              }
            } else {
              Log.w(TAG, "Failed to request prompt review")
            }
          }
        }

        "share_content" -> {
          // Share
          val content = data.getString("text")
          val shareIntent = Intent()
          shareIntent.action = Intent.ACTION_SEND
          shareIntent.putExtra(Intent.EXTRA_TEXT, content)
          shareIntent.type = "text/plain"

          // Dispatch
          val dialogIntent = Intent.createChooser(shareIntent, null)
          context.startActivity(dialogIntent)
        }

        "make_purchase" -> {
          val productId = data.getString("productId");

          // Forward
          context.storeManager.purchaseProduct(productId)
        }

        "haptic_feedback" -> {
          // Validate
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On devices older than API 23 the message is dropped without logging.
            return
          }

          // Map style
          when (data.getString("method")) {
            "light", "medium", "heavy" -> {
              // Trigger
              context.rootView.performHapticFeedback(
                HapticFeedbackConstants.CONTEXT_CLICK,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
              )
            }

            else -> {
              // Only method strings other than light, medium or heavy reach here, and those three
              // all give the same CONTEXT_CLICK feedback.
              Log.w(TAG, "Unknown haptic method ${data.getString("method")}")
            }
          }
        }

        else -> Log.w(TAG, "Unknown JS message $name")
      }
    } catch (e: Exception) {
      // This catches failures that happen synchronously, such as a missing "text" or "productId".
      // It does not catch errors in the UI-thread block or in the review listeners, which run
      // later.
      Log.e(TAG, "Error handling JS message $e")
    }
  }
}
