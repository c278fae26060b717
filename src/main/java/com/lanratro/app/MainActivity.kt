/*
 * Shows the app's site in a WebView and routes its traffic through AdBlocker: onCreate starts the
 * rule load, wires a client and a JavaScript bridge named AndroidApp, then loads the start URL.
 * The client answers each resource request with a mock detector script, an empty body, or null to
 * let WebView fetch it normally. It cancels navigations that AdBlocker.isAd flags. It injects
 * AD_SHIELD_JS when each page finishes, and that script calls back into the bridge.
 */
package com.lanratro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Launcher activity: shows the app's site in a WebView whose requests and navigations pass
 * through [AdBlocker].
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Rules load asynchronously, as the tests' polling shows, so requests made before they
        // arrive are checked without the list.
        AdBlocker.init(this)
        val webView = WebView(this)
        // The injected shield script and the AndroidApp bridge both depend on JavaScript being on.
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = AdBlockingClient()
        // The name must stay "AndroidApp", because the shield script and the tests look the bridge
        // up under it.
        webView.addJavascriptInterface(AndroidAppBridge(), "AndroidApp")
        setContentView(webView)
        webView.loadUrl("https://app-host.example/")
    }

    /**
     * The native side of `window.AndroidApp`, which AD_SHIELD_JS calls for navigator.share and
     * for social links opened with window.open.
     */
    inner class AndroidAppBridge {

        /** Opens a chooser, titled [title], to send [title] as subject and [text] and [url] as text. */
        @JavascriptInterface
        fun share(title: String, text: String, url: String) {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, "$text\n$url".trim())
            startActivity(Intent.createChooser(send, title))
        }

        /** Opens [url] outside the app. */
        @JavascriptInterface
        fun openExternal(url: String) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /**
     * The String forms are the ones that the framework's WebResourceRequest forms fall back to.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    private class AdBlockingClient : WebViewClient() {

        /**
         * The detector check comes first, so a script such as ads.js gets the mock, which sets
         * window.canRunAds, rather than an empty body.
         */
        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = when {
            AdBlocker.isAdDetectorScript(url) -> AdBlocker.createMockAdScriptResponse()
            // Returning null here lets WebView fetch the resource itself.
            AdBlocker.isAd(url) -> AdBlocker.createEmptyResource()
            else -> null
        }

        // Store and intent redirects (intent:, market:, itms-appss:) that isAd rejects are not followed.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = AdBlocker.isAd(url)

        /**
         * Script state does not survive a new page, so the shield is evaluated again after every
         * finished load.
         */
        override fun onPageFinished(view: WebView, url: String) {
            view.evaluateJavascript(AdBlocker.AD_SHIELD_JS, null)
        }
    }
}
