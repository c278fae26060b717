package com.lanratro.app

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity).contentView as WebView
    private val page = shadowOf(webView)

    @Test
    fun startGuardsTheWebViewWithAdBlocker() {
        assertEquals("https://app-host.example/", page.lastLoadedUrl)
        val client = page.webViewClient
        assertEquals(0, client.shouldInterceptRequest(webView, "https://ads.example/popunder")!!.data.readBytes().size)
        assertEquals("application/javascript", client.shouldInterceptRequest(webView, "https://cdn.example/ads.js")!!.mimeType)
        assertNull(client.shouldInterceptRequest(webView, "https://app-host.example/app.js"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.spam"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-host.example/watch"))
        client.onPageFinished(webView, "https://app-host.example/")
        assertEquals(AdBlocker.AD_SHIELD_JS, page.lastEvaluatedJavascript)
    }
}
