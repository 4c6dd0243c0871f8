/*
 * Hosts a full-screen WebView game page with a JavaScript bridge, optional AdMob interstitials and
 * a floating button that dismisses the keyboard. onCreate builds the view stack in draw order: the
 * WebView, then the ad loading overlay, then the button on top. onPostCreate loads the start URL
 * only after that setup. Native code talks to the page through eval, which holds scripts in
 * queuedScripts while isLoaded is false. showingInterstitialAd is shared with GameAdListener:
 * setting it toggles the overlay and mirrors the value to the page.
 */
package io.garbedor.app

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.common.util.JsonUtils
import com.google.android.material.button.MaterialButton
import kotlin.properties.Delegates

class GameActivity : AppCompatActivity() {

    companion object {
        var TAG = "GameActivity"
    }

    // Properties
    private lateinit var webView: WebView
    private lateinit var dm: DisplayMetrics
    private lateinit var hideKeyboardButton: MaterialButton
    /**
     * Stays null when ads are off or the unit id is rejected, so every access uses ?. or happens
     * inside the branch that creates it.
     */
    private var interstitialLoadingPlaceholder: ViewGroup? = null
    var interstitialAd: InterstitialAd? = null

    // Store
    lateinit var storeManager: GameStoreManager

    lateinit var preferences: SharedPreferences
    var admobUserScript: String? = null

    // Views
    lateinit var rootView: FrameLayout

    // Load status
    var isLoaded = false
    /**
     * Holds scripts passed to eval before isLoaded is true, in call order; eval only appends to
     * this list and never runs them.
     */
    var queuedScripts = mutableListOf<String>()

    /**
     * Fires on every assignment, even of the same value: it logs, shows or hides the overlay, and
     * sends the value to the page through eval, so before load that update is queued.
     */
    var showingInterstitialAd: Boolean by Delegates.observable(false) { _, _, newValue ->
        Log.i(TAG, "Set showing interstitial $newValue")
        interstitialLoadingPlaceholder?.visibility = if (newValue) View.VISIBLE else View.GONE
        eval("gameWrapper.showingInterstitialAd = $newValue;")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences("GameWrapper", Context.MODE_PRIVATE)

        // Get screen size
        dm = DisplayMetrics()
        // The density from these metrics converts the button's dp sizes to pixels.
        windowManager.defaultDisplay.getMetrics(dm)

        // Create root view
        rootView = FrameLayout(this)
        rootView.isHapticFeedbackEnabled = true

        // Create game web view
        webView = WebView(this)
        webView.webViewClient = GameWebViewClient(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.domStorageEnabled = true
        webView.clearCache(true)
        webView.setBackgroundColor(Color.rgb(80, 87, 11))
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Exposes GameWrapperJSInterface to page scripts as window._gameWrapper, which works only
        // because JavaScript is enabled above.
        webView.addJavascriptInterface(GameWrapperJSInterface(this), "_gameWrapper")
        webView.requestFocus(View.FOCUS_DOWN or View.FOCUS_UP)
        rootView.addView(webView)

        // Set content view
        setContentView(rootView)

        // Init AdMob
        if (WrapperConfig.shared.adMobEnabled) {
            // Initialize the Google Mobile Ads SDK
            MobileAds.initialize(this) {
                Log.i(TAG, "AdMob initiated")
            }

            // Prepare interstitial ad
            if (!WrapperConfig.shared.adMobInterstitialUnitId.startsWith("XXX") &&
               !WrapperConfig.shared.adMobInterstitialUnitId.endsWith("XXX")) {
                interstitialAd = InterstitialAd(this)
                interstitialAd?.adUnitId = WrapperConfig.shared.adMobInterstitialUnitId
                interstitialAd?.adListener = GameAdListener(this)

                // Ad loading indicator
                interstitialLoadingPlaceholder = LinearLayout(this)
                interstitialLoadingPlaceholder!!.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                (interstitialLoadingPlaceholder as LinearLayout).gravity = Gravity.CENTER
                interstitialLoadingPlaceholder!!.setBackgroundColor(Color.WHITE)
                // Added after the WebView, so while visible the white overlay covers the game.
                rootView.addView(interstitialLoadingPlaceholder)

                ProgressBar(this).apply {
                    isIndeterminate = true
                    interstitialLoadingPlaceholder!!.addView(this)
                }

                // Hides the overlay at start; the page is not loaded yet, so the matching script
                // goes into the queue.
                showingInterstitialAd = false
            }

            // Only stored here; the script marks the body with an adMob class once the page loads
            // and sets gameWrapper.admobEnabled.
            admobUserScript = """
                // Add class
                window.addEventListener("load", () => document.body.classList.add("adMob"));

                // Update game wrapper
                window.gameWrapper.admobEnabled = true;
                """
        }

        // Init store
        storeManager = GameStoreManager(this)

        // Create floating buttons
        createHideKeyboardButton()
    }

    private fun createHideKeyboardButton() {
        hideKeyboardButton = MaterialButton(ContextThemeWrapper(this, R.style.Widget_MaterialComponents_Button))
        hideKeyboardButton.visibility = View.GONE
        hideKeyboardButton.icon = ContextCompat.getDrawable(
            this,
            R.drawable.ic_baseline_keyboard_hide_24
        )
        hideKeyboardButton.rippleColor =
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(Color.LTGRAY))
        hideKeyboardButton.setBackgroundColor(Color.BLACK)
        hideKeyboardButton.iconTint =
            ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled)), intArrayOf(Color.WHITE))
        // Blurs the page's focused element so the input that raised the keyboard loses focus.
        hideKeyboardButton.setOnClickListener {
            eval("document.activeElement.blur();")
        }
        rootView.addView(hideKeyboardButton)
        // A 60 dp square pinned to the bottom right; at density 2.75 it is 165 px wide and 27 px
        // from the edges.
        val hideKeyboardButtonLayout = FrameLayout.LayoutParams(
            (60  * dm.density).toInt(),
            (60 * dm.density).toInt(),
            Gravity.RIGHT or Gravity.BOTTOM
        )
        hideKeyboardButtonLayout.bottomMargin = (10 * dm.density).toInt()
        hideKeyboardButtonLayout.rightMargin = (10 * dm.density).toInt()
        hideKeyboardButton.layoutParams = hideKeyboardButtonLayout
        // Show the button while the soft keyboard takes up part of the window
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            // Height of the window hidden from view; with a 2000 px root and a 1200 px visible
            // frame this is 800, above the 100 px cutoff, so the button shows with bottomMargin
            // 810 px (raw pixels, unlike the 10 dp start).
            val heightDiff = rootView.rootView.height - (r.bottom - r.top)
            if (heightDiff > 100) {
                Log.i(TAG, "Showing keyboard $heightDiff")
                hideKeyboardButton.visibility = View.VISIBLE
                hideKeyboardButtonLayout.bottomMargin = heightDiff + 10
            } else {
                Log.i(TAG, "Hiding keyboard")
                hideKeyboardButton.visibility = View.GONE
            }
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate has finished, so the client, JS interface and ad setup exist before
        // the first request.
        webView.loadUrl(WrapperConfig.shared.startUrl)
        hideSystemUI()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The system clears immersive flags when the user brings up the bars, so they are set
        // again each time the window regains focus.
        if(hasFocus){
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    fun eval(script: String) {
        if (!isLoaded) {
            Log.i(TAG, "Script queued")
            queuedScripts.add(script)
            return
        }

        // WebView calls must run on the UI thread, so eval can be called from any thread, such as
        // a JavaScript interface callback.
        runOnUiThread {
            // Appending ;null; makes the script's final value null, so the callback logs only
            // results other than null or the text null.
            webView.evaluateJavascript(script + ";null;"
            ) { s: String? -> if (s != null && s != "null") Log.d(TAG, "Eval result: $s") }
        }
    }

    /**
     * Wraps text as a quoted JavaScript string literal, escaped by JsonUtils, for building eval
     * scripts.
     */
    fun jsonify(value: String): String {
        return "\"${JsonUtils.escapeString(value)}\""
    }

}
