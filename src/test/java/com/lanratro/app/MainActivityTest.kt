/*
 * Starts MainActivity through Robolectric and tests the WebView it set as its content view. The
 * tests call the client's callbacks and the bridge directly, the way WebView would. JUnit builds a
 * new instance for each test, so every test gets a fresh activity. The first test covers each
 * callback's outcomes; the second checks the intents the bridge starts.
 */
package com.lanratro.app

import android.content.Intent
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
    /**
     * The cast holds because onCreate sets the WebView itself as the content view.
     */
    private val webView = shadowOf(activity).contentView as WebView
    private val page = shadowOf(webView)

    @Test
    fun startGuardsTheWebViewWithAdBlocker() {
        assertEquals("https://app-host.example/", page.lastLoadedUrl)
        val client = page.webViewClient
        // A blocked request gets a non-null response with an empty body, not null.
        assertEquals(0, client.shouldInterceptRequest(webView, "https://ads.example/popunder")!!.data.readBytes().size)
        assertEquals("application/javascript", client.shouldInterceptRequest(webView, "https://cdn.example/ads.js")!!.mimeType)
        // Null means the app's own script is fetched normally.
        assertNull(client.shouldInterceptRequest(webView, "https://app-host.example/app.js"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=com.spam"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app-host.example/watch"))
        // Robolectric does not run pages, so the finish callback is invoked directly and the
        // recorded script is compared.
        client.onPageFinished(webView, "https://app-host.example/")
        assertEquals(AdBlocker.AD_SHIELD_JS, page.lastEvaluatedJavascript)
    }

    @Test
    fun androidAppBridgeSharesAndOpensExternalLinks() {
        val bridge = page.getJavascriptInterface("AndroidApp") as MainActivity.AndroidAppBridge
        bridge.share("Film", "Watch this", "https://app-host.example/film/1")
        // nextStartedActivity returns started intents oldest first, so the chooser comes before
        // the view intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Film", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The send intent travels inside the chooser as its EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals("Film", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Watch this\nhttps://app-host.example/film/1", send.getStringExtra(Intent.EXTRA_TEXT))
        bridge.openExternal("https://t.me/share?url=x")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://t.me/share?url=x", view.dataString)
    }
}
