/*
 * Robolectric tests that launch GameActivity through launch() and then drive it the way its page
 * would, by calling the _gameWrapper bridge. Each test then checks the scripts the WebView
 * evaluated, the activities started, the log and the views. RecordingWebView, set as the WebView
 * shadow, keeps every evaluated script in order, so the tests compare slices of that list. The
 * billing, ad and review stubs answer on the main looper, so each check follows an idle of that
 * looper, which launch() and post() perform. Several launches in one test share the application
 * and so its SharedPreferences, including the stub's billing account.
 */
package io.garbedor.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import com.android.billingclient.api.BillingClient
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class GameActivityTest {
    /**
     * The store test expects this id listed with the title and price that the stub reads for it
     * from the catalogue.
     */
    private val productId = "io.garbedor.app.remove_ads"

    /**
     * Counts matching entries across every launch made so far in the test, whatever their tag or
     * level, so a count of 1 also proves that no earlier launch logged the text.
     */
    private fun logged(text: String) = ShadowLog.getLogs().count { text in it.msg }

    /**
     * A main-frame GET with no gesture and no redirect, the shape of a top-level navigation; only
     * the URL varies between uses.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The client the activity installed, taken from the shadow so tests can call its callbacks
     * directly, as WebView would.
     */
    private fun client(activity: GameActivity) = shadowOf(webViewOf(activity)).webViewClient

    @Test
    fun launchLoadsTheStartUrlFullScreenWithTheBridge() {
        val activity = launch()
        assertEquals(WrapperConfig.shared.startUrl, shadowOf(webViewOf(activity)).lastLoadedUrl)
        assertTrue(shadowOf(webViewOf(activity)).getJavascriptInterface("_gameWrapper") is GameWrapperJSInterface)
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        val decorView = activity.window.decorView
        // Masking keeps only these three flags, so other flags the activity sets do not fail the
        // check.
        assertEquals(immersive, decorView.systemUiVisibility and immersive)
        // Clearing the flags and then regaining focus shows the activity reapplies immersive mode
        // on focus, not only at launch.
        decorView.systemUiVisibility = 0
        activity.onWindowFocusChanged(true)
        assertEquals(immersive, decorView.systemUiVisibility and immersive)
    }

    @Test
    fun pageStartEvaluatesTheWrapperThenTheQueuedScriptsInOrder() {
        val activity = launch()
        val wrapper = activity.assets.open("js/game-wrapper.js").bufferedReader().use { it.readText() }
        val scripts = activity.scripts()
        // Every recorded script ends in ;null;, so expected values carry that suffix.
        assertEquals("$wrapper;null;", scripts[0])
        assertTrue(scripts[1].contains("window.gameWrapper.admobEnabled = true;"))
        assertTrue(scripts[2].startsWith("gameWrapper.isStoreLoaded"))
        assertEquals("gameWrapper.showingInterstitialAd = false;;null;", scripts[3])

        // Once the main-page request is intercepted, the two evals below are held rather than run:
        // they do not appear before `before` and only show up after the next page start.
        client(activity).shouldInterceptRequest(webViewOf(activity), request(WrapperConfig.shared.startUrl))
        activity.eval("first()")
        activity.eval("second()")
        val before = scripts.size
        webViewOf(activity).loadUrl(WrapperConfig.shared.startUrl)
        // Idling runs what the page start left on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // The new page gets the same first two scripts as at launch, so the wrapper is installed
        // again into each page.
        assertEquals(scripts.subList(0, 2), scripts.subList(before, before + 2))
        // The store has loaded by now, so the replay reports it as loaded.
        assertTrue(scripts[before + 2].startsWith("gameWrapper.isStoreLoaded = true;"))
        // The held scripts run last, in the order they were given, with nothing after them.
        assertEquals(listOf("first();null;", "second();null;"), scripts.subList(before + 3, scripts.size))
    }

    @Test
    fun onlyTheGameHostStaysInTheWebView() {
        val activity = launch()
        // The start URL and another path on its host, game.example, both stay in the WebView.
        assertFalse(client(activity).shouldOverrideUrlLoading(webViewOf(activity), request(WrapperConfig.shared.startUrl)))
        assertFalse(client(activity).shouldOverrideUrlLoading(webViewOf(activity), request("https://game.example/level/2")))
        // Checked before the third call, whose intent would otherwise be the one read here.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client(activity).shouldOverrideUrlLoading(webViewOf(activity), request("https://other.example/")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/", started.dataString)
    }

    @Test
    fun shareContentOpensTheChooserForTheText() {
        val activity = launch()
        activity.post("""{"name":"share_content","data":{"text":"hi"}}""")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typeless getParcelableExtra is deprecated, hence the suppression; the chooser wraps
        // the real send intent in EXTRA_INTENT.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun interstitialShowsThePlaceholderUntilTheAdCloses() {
        val activity = launch()
        // Child 0 is the WebView and the last child is the keyboard button; the placeholder sits
        // at index 1.
        val placeholder = activity.rootView.getChildAt(1)
        assertEquals(View.GONE, placeholder.visibility)
        // Called without idling, so the placeholder is checked before the stub's ad callbacks have
        // run.
        activity.bridge().postMessage("""{"name":"show_interstitial_ad","data":{}}""")
        assertEquals(View.VISIBLE, placeholder.visibility)
        // The flag set synchronously by the request is already the last recorded script, which is
        // why the slice starts at before - 1.
        val before = activity.scripts().size
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, placeholder.visibility)
        assertEquals(1, logged("Ad opened"))
        val flags = activity.scripts().subList(before - 1, activity.scripts().size)
        // The flag is set to true when the ad is requested, to true again when the stub opens it
        // and to false when it closes, with no other script in between.
        assertEquals(listOf("true", "true", "false").map { "gameWrapper.showingInterstitialAd = $it;;null;" }, flags)
    }

    @Test
    fun storeLoadTellsThePageTheProducts() {
        // launch() idles, so the stub's product answer has arrived; the last store script carries
        // the product list.
        val script = launch().scripts().last { it.contains("onStoreLoad") }
        assertTrue(script.contains("gameWrapper.isStoreLoaded = true;"))
        // ${'$'} puts a literal dollar sign into the raw string.
        assertTrue(script.contains("""[{"productId":"$productId","isOwned":false,"metadata":{"name":"Remove ads","price":"${'$'}1.99"}}]"""))
    }

    @Test
    fun paidPurchaseIsSavedKeptAtTheNextLaunchAndRestored() {
        val activity = launch()
        // Marks the product as paid in the stub's account, so the next billing flow succeeds and
        // stores a purchase record.
        BillingClient.setPaid(activity, productId)
        activity.post("""{"name":"make_purchase","data":{"productId":"$productId"}}""")
        assertTrue(activity.scripts().last().contains("""gameWrapper.onPurchaseSuccess("$productId");"""))
        // A second launch in the same test shares the preferences, so the product is reported as
        // owned.
        assertTrue(launch().scripts().last { it.contains("onStoreLoad") }.contains(""""isOwned":true"""))

        // Clears only the activity's preferences; the stub's billing account survives, so the next
        // launch finds the purchase in its history.
        activity.preferences.edit().clear().commit()
        val restored = launch()
        // The launch two steps earlier, whose preferences still held the product, must not have
        // logged a restore, or this count would be 2.
        assertEquals(1, logged("Restoring purchase $productId"))
        assertEquals(setOf(productId), restored.preferences.getStringSet("OWNED_PRODUCT_IDS", null))
    }

    @Test
    fun unpaidPurchaseIsCancelledAndAnOwnedOneFails() {
        val activity = launch()
        val purchase = """{"name":"make_purchase","data":{"productId":"$productId"}}"""
        activity.post(purchase)
        // Without setPaid the stub answers USER_CANCELED, which the page receives as a cancel.
        assertEquals("""gameWrapper.onPurchaseCancel("$productId");;null;""", activity.scripts().last())
        BillingClient.setPaid(activity, productId)
        activity.post(purchase)
        // The first paid purchase stores a record; on the second, the stub finds the id among
        // stored values and answers ITEM_ALREADY_OWNED, whose debug message the page receives as
        // the reason.
        activity.post(purchase)
        assertEquals("""gameWrapper.onPurchaseFail("$productId", "Item already owned");;null;""", activity.scripts().last())
    }

    @Test
    fun purchaseOfAnUnknownProductStartsNoFlow() {
        val activity = launch()
        val before = activity.scripts().size
        activity.post("""{"name":"make_purchase","data":{"productId":"unknown"}}""")
        assertEquals(1, logged("Attempted to purchase invalid product: unknown"))
        // The script count is unchanged, so nothing at all reached the page.
        assertEquals(before, activity.scripts().size)
    }

    @Test
    fun promptRatingRequestsAndLaunchesTheReviewFlow() {
        launch().post("""{"name":"prompt_rating","data":{}}""")
        // The stub's review tasks succeed, and post() idles so both posted listeners have run.
        assertEquals(1, logged("Successfully requested review"))
        assertEquals(1, logged("Prompt review complete"))
    }

    @Test
    fun hapticFeedbackIsPerformedForKnownMethodsOnly() {
        val activity = launch()
        // buzz is not a known method, so only the other three attempt feedback.
        for (method in listOf("light", "medium", "heavy", "buzz")) {
            activity.post("""{"name":"haptic_feedback","data":{"method":"$method"}}""")
        }
        // Robolectric has no vibrator service; the root view's feedback reaches it and is logged there.
        assertEquals(3, logged("Failed to perform haptic feedback"))
        assertEquals(1, logged("Unknown haptic method buzz"))
    }

    @Test
    fun hideKeyboardButtonShowsWhileTheKeyboardIsOpenAndBlursThePage() {
        val activity = launch()
        val button = activity.rootView.getChildAt(activity.rootView.childCount - 1) as MaterialButton
        assertEquals(View.GONE, button.visibility)
        // A 300-pixel gap between the decor view's height and the display counts as the keyboard
        // being open and a 50-pixel gap does not, so the cut-off lies between the two.
        val height = activity.rootView.rootView.height
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 300)
        // The activity reacts only to a global layout, so each height change is followed by one
        // dispatched by hand.
        activity.rootView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The click blurs the page's focused element, which closes the keyboard.
        assertEquals("document.activeElement.blur();;null;", activity.scripts().last())
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 50)
        activity.rootView.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun otherAndMalformedMessagesAreLogged() {
        val activity = launch()
        activity.post("""{"name":"load_audio","data":{}}""")
        activity.post("""{"name":"play_audio","data":{}}""")
        activity.post("""{"name":"dance","data":{}}""")
        // A message without data fails like non-JSON text, so data is required even when empty.
        activity.post("""{"name":"prompt_rating"}""")
        activity.post("not json")
        assertEquals(2, logged("Native audio not supported on Android."))
        assertEquals(1, logged("Unknown JS message dance"))
        assertEquals(2, logged("Error handling JS message org.json.JSONException"))
    }

    @Test
    fun pageApiTakesTheNativeScriptsAndPostsMessagesToTheBridge() {
        val activity = launch()
        val js = Context.enter()
        try {
            val window = js.initStandardObjects()
            // Making window the global object itself lets both window.gameWrapper and a bare
            // gameWrapper resolve, as in a browser.
            ScriptableObject.putProperty(window, "window", window)
            // javaToJS exposes the bridge's public methods to the script as _gameWrapper.
            ScriptableObject.putProperty(window, "_gameWrapper", Context.javaToJS(activity.bridge(), window))
            js.evaluateString(window, activity.scripts()[0], "game-wrapper.js", 1, null)
            // Running the store scripts the activity sent sets the page's store state, which the
            // next line reads back.
            for (script in activity.scripts().filter { it.contains("gameWrapper.isStoreLoaded") }) {
                js.evaluateString(window, script, "store", 1, null)
            }
            assertEquals(true, js.evaluateString(window, "gameWrapper.isStoreLoaded", "check", 1, null))
            // The second call passes no data; since the check at the end finds no error, the
            // wrapper must supply data itself.
            js.evaluateString(window, "gameWrapper.postMessage('share_content', {text: 'hi'}); gameWrapper.postMessage('prompt_rating');", "page", 1, null)
        } finally {
            // Context.enter binds a context to this thread, so it is exited even when a step
            // fails.
            Context.exit()
        }
        // The bridge was called straight from the script rather than through post(), so the looper
        // is idled here to run what those messages queued.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("hi", shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(1, logged("Prompt review complete"))
        assertEquals(0, logged("Error handling JS message"))
    }
}
