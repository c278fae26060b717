package com.lanratro.app

import android.app.Activity
import android.os.Bundle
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
        AdBlocker.init(this)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = AdBlockingClient()
        setContentView(webView)
        webView.loadUrl("https://app-host.example/")
    }

    /**
     * The String forms are the ones that the framework's WebResourceRequest forms fall back to.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    private class AdBlockingClient : WebViewClient() {

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = when {
            AdBlocker.isAdDetectorScript(url) -> AdBlocker.createMockAdScriptResponse()
            AdBlocker.isAd(url) -> AdBlocker.createEmptyResource()
            else -> null
        }

        // Store and intent redirects (intent:, market:, itms-appss:) that isAd rejects are not followed.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = AdBlocker.isAd(url)

        override fun onPageFinished(view: WebView, url: String) {
            view.evaluateJavascript(AdBlocker.AD_SHIELD_JS, null)
        }
    }
}
