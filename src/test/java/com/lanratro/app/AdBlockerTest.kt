/*
 * Tests AdBlocker's matching, its stock responses and its shield script under Robolectric.
 * AdBlocker is a shared object, so rules loaded by init stay for later tests in the same JVM.
 * Because loading is asynchronous, the first test polls isAd after init. The last test runs
 * AD_SHIELD_JS in Rhino against a minimal fake page, to see which window.open calls reach
 * AndroidApp.openExternal.
 */
package com.lanratro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdBlockerTest {

    @Test
    fun initLoadsBundledRulesForHostsAndSubdomains() {
        // Before init, a host from the bundled list is not yet blocked.
        assertFalse(AdBlocker.isAd("https://exoclick.com/serve"))
        AdBlocker.init(RuntimeEnvironment.getApplication())
        // Rules load on Dispatchers.IO: wait for them, at most 5 seconds.
        repeat(100) { if (!AdBlocker.isAd("https://exoclick.com/serve")) Thread.sleep(50) }
        assertTrue(AdBlocker.isAd("https://exoclick.com/serve"))
        // Matching ignores case and covers subdomains at any depth, but a host that only ends with
        // the same letters, as the next line shows, does not match.
        assertTrue(AdBlocker.isAd("https://a.b.ExoClick.com/serve"))
        assertFalse(AdBlocker.isAd("https://notexoclick.com/serve"))
        // Media and essential hosts pass even when listed host or path signature would block.
        assertFalse(AdBlocker.isAd("https://cdn.exoclick.com/hls/seg.m4s?t=1#x"))
        assertFalse(AdBlocker.isAd("https://api.tmdb.org/popunder"))
    }

    @Test
    fun isAdRules() {
        // A look-alike of an essential host is not essential.
        assertTrue(AdBlocker.isAd("https://faketmdb.org/popunder"))
        // A listed host found in the query, in any case, is enough to block.
        assertTrue(AdBlocker.isAd("https://site.example/x?ref=DoubleClick.net"))
        assertFalse(AdBlocker.isAd("https://site.example/video/watch"))
        // A store scheme is flagged, while null and about:blank are not.
        assertTrue(AdBlocker.isAd("market://details?id=com.spam"))
        assertFalse(AdBlocker.isAd(null))
        assertFalse(AdBlocker.isAd("about:blank"))
    }

    @Test
    fun isAdDetectorScriptMatchesWholeFileName() {
        // The file name is matched without regard to case, and the query string is ignored.
        assertTrue(AdBlocker.isAdDetectorScript("https://cdn.example/Ads.js?v=2"))
        // A name that only ends in ads.js is not a detector script.
        assertFalse(AdBlocker.isAdDetectorScript("https://cdn.example/myads.js"))
        assertFalse(AdBlocker.isAdDetectorScript(""))
    }

    @Test
    fun responses() {
        val empty = AdBlocker.createEmptyResource()
        assertEquals("text/plain", empty.mimeType)
        // The empty resource really has zero bytes of body.
        assertEquals(0, empty.data.readBytes().size)
        val mock = AdBlocker.createMockAdScriptResponse()
        assertEquals("application/javascript", mock.mimeType)
        assertTrue(String(mock.data.readBytes()).contains("window.canRunAds = true;"))
    }

    @Test
    fun shieldOpensOnlySocialHostsExternally() {
        val js = Context.enter()
        js.languageVersion = Context.VERSION_ES6
        val page = js.initStandardObjects()
        // The stubs make window the global scope itself and give a location, no-op document and
        // console hooks, and an AndroidApp whose openExternal records URLs instead of opening
        // them.
        js.evaluateString(page, """
            var window = this, navigator = {}, location = { href: 'https://app-host.example/' }, opened = [];
            var document = { addEventListener: function() {} }, console = { log: function() {} };
            function setInterval() {}
            var AndroidApp = { openExternal: function(url) { opened.push(url); } };
        """, "page", 1, null)
        js.evaluateString(page, AdBlocker.AD_SHIELD_JS, "shield", 1, null)
        // Only the two social hosts are opened, in order; a social name inside another host's
        // query does not count.
        val opened = js.evaluateString(page, """
            ['https://t.me/share?url=a', 'https://api.whatsapp.com/send', 'https://popads.net/?ref=x.com', 'https://adbox.com/pop']
                .forEach(function(url) { window.open(url); });
            opened.join(' ')
        """, "open", 1, null)
        // Context.exit releases the Rhino context that Context.enter bound to this thread.
        Context.exit()
        assertEquals("https://t.me/share?url=a https://api.whatsapp.com/send", opened)
    }
}
