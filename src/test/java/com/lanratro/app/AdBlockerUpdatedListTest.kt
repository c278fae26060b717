/*
 * Checks that a non-empty downloaded hosts file in filesDir replaces the bundled list. The file is
 * written before init, so its host is blocked and a bundled host is not.
 */
package com.lanratro.app

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs in a JVM of its own (surefire's reuseForks=false): AdBlocker loads its rules once. */
@RunWith(RobolectricTestRunner::class)
class AdBlockerUpdatedListTest {

    @Test
    fun nonEmptyDownloadedListIsReadInsteadOfBundledAsset() {
        val context = RuntimeEnvironment.getApplication()
        // The comment line and the blank line are skipped; the padded, mixed-case entry still
        // blocks its host in lower case.
        File(context.filesDir, "adblock_hosts_updated.txt").writeText("# downloaded\n\n  Tracker.Example  \n")
        AdBlocker.init(context)
        repeat(100) { if (!AdBlocker.isAd("https://tracker.example/")) Thread.sleep(50) }
        assertTrue(AdBlocker.isAd("https://tracker.example/"))
        assertFalse(AdBlocker.isAd("https://exoclick.com/serve"))
    }
}
