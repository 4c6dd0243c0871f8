package io.garbedor.app

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps only the last script evaluated; this one records every one, in order. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Launches the manifest's launcher activity as Android would. Its WebView reports the page start of the URL
 * that the activity loads, as a WebView does; callbacks due on the main looper have run when it returns.
 */
fun launch(): GameActivity {
    val application = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.packageName)
    val name = application.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    val controller = Robolectric.buildActivity(Class.forName(name).asSubclass(GameActivity::class.java), intent).create()
    shadowOf(webViewOf(controller.get())).performSuccessfulPageLoadClientCallbacks()
    return controller.start().postCreate(null).resume().visible().windowFocusChanged(true).get()
}

fun webViewOf(activity: GameActivity) = activity.rootView.getChildAt(0) as WebView

fun GameActivity.scripts() = Shadow.extract<RecordingWebView>(webViewOf(this)).scripts

fun GameActivity.bridge() = shadowOf(webViewOf(this)).getJavascriptInterface("_gameWrapper") as GameWrapperJSInterface

/** Posts a message from the page, as window._gameWrapper.postMessage does, and runs what it leaves on the main looper. */
fun GameActivity.post(message: String) {
    bridge().postMessage(message)
    shadowOf(Looper.getMainLooper()).idle()
}
