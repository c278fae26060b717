/*
 * Runs by hand to show what the client does with each URL in the urls system property, both as a
 * request and as a navigation. It starts MainActivity and copies Robolectric logs to stdout. It
 * waits for AdBlocker's "Loaded" log so the rules are in place. Then it classifies each result,
 * and finally runs onPageFinished to confirm the shield is injected.
 */
package com.lanratro.app

import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The README's start command, not run by `mvn test`: starts MainActivity and plays its WebView's
 * part for each URL of the comma-separated `urls` property, then finishes the page.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity).contentView as WebView
        val page = shadowOf(webView)
        println("Loaded: ${page.lastLoadedUrl}")
        // Wait, at most 5 seconds, until AdBlocker logs that its rules are loaded.
        repeat(100) { if (ShadowLog.getLogsForTag("LanratroAdBlocker").none { it.msg.startsWith("Loaded") }) Thread.sleep(50) }
        // With no property set, splitting "" gives one empty URL, so one line is still printed.
        for (url in System.getProperty("urls", "").split(",")) {
            val response = page.webViewClient.shouldInterceptRequest(webView, url)
            val request = when {
                response == null -> "passed"
                // The MIME type tells the two responses apart, since the empty resource is
                // text/plain.
                response.mimeType == "application/javascript" -> "mock script"
                else -> "empty body"
            }
            // True from shouldOverrideUrlLoading means the navigation is cancelled, hence the
            // negation.
            val followed = !page.webViewClient.shouldOverrideUrlLoading(webView, url)
            println("'$url': request $request; navigation ${if (followed) "followed" else "not followed"}")
        }
        // lastLoadedUrl is the start URL that onCreate loaded.
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        println("Shield evaluated on page finished: ${page.lastEvaluatedJavascript == AdBlocker.AD_SHIELD_JS}")
    }
}
