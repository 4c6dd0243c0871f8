/*
 * Keeps navigation to the configured game inside the web view and opens every other link
 * externally. On each page start it injects the game wrapper script, the optional ad script and
 * the current store state, then runs the scripts queued on the activity. It shares the activity's
 * isLoaded flag: a main-frame request clears it and onPageStarted sets it again.
 */
package io.garbedor.app

import android.annotation.TargetApi
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

public class GameWebViewClient(private val context: GameActivity): WebViewClient() {
    companion object {
        private var TAG = "CustomWebViewClient"
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Keep loading the game's start URL and its own host in the web view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i(TAG, "Should override URL loading ${request?.url}")
            // The web view loads the URL itself only when it matches startUrl exactly or its host
            // matches the configured host; returning true cancels the in-view load.
            if (request?.url?.toString() == WrapperConfig.shared.startUrl || request?.url?.host == WrapperConfig.shared.host) {
                return false
            } else if (request?.url != null) {
                Log.i(TAG, "loading ${request.url}")
                // Launch a regular browser for external links
                val intent = Intent(Intent.ACTION_VIEW, request.url)
                context.startActivity(intent)
                return true
            }
            // A null request, or an API level below Lollipop, cancels the load without opening
            // anything.
            return true
        }
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
            // Only main-frame requests clear isLoaded; sub-resource requests leave it unchanged.
            if (request.isForMainFrame) {
                Log.i(TAG, "Should intercept request for ${request.url}")
                context.isLoaded = false
            }
        }
        // The default response is returned, so interception only updates state and never changes
        // what is loaded.
        return super.shouldInterceptRequest(view, request)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Load JS wrappers
        val gameWrapperScript = this.context.assets.open("js/game-wrapper.js").bufferedReader().use {
            it.readText()
        }
        val admobUserScript = this.context.admobUserScript

        // Eval the game wrapper
        Log.i(TAG, "Page started")
        // isLoaded is set before the evaluations below, in the order wrapper, ad script, store
        // state, queued scripts.
        this.context.isLoaded = true;
        this.context.eval(gameWrapperScript)
        if (admobUserScript != null) {
            this.context.eval(admobUserScript)
        }
        this.context.eval(this.context.storeManager.updateGameWrapperStoreScript())

        // Eval queued scripts
        if (this.context.queuedScripts.isNotEmpty()) {
            Log.i(TAG, "Running ${this.context.queuedScripts.size} queued scripts")
            for (script in this.context.queuedScripts) {
                this.context.eval(script)
            }
            // Clearing after the loop makes each queued script run once, on the first page start
            // after it was queued.
            this.context.queuedScripts.clear()
        }
    }

}
