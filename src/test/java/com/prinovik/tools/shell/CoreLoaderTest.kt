/*
 * Checks how CoreLoader treats numbered files in its directory. On get(), a downloaded 7.apk that
 * is no APK is deleted, while 7.tmp stays. markBad records a number as bad and clears its counters
 * and file. reset adds every present .apk to the bad set, clears CoreUpdater's pending name and
 * notifies listeners once.
 */
package com.prinovik.tools.shell

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreLoaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = CoreLoader.dir(app)

    @Test
    fun startRefusesAndDeletesDownloadedCodeThatIsNoApk() {
        val downloaded = File(dir, "7.apk").apply { writeText("not an apk") }
        val other = File(dir, "7.tmp").apply { writeText("download in progress") }
        assertNull(CoreLoader.get(app))
        assertFalse(downloaded.exists())
        assertTrue(other.exists())
    }

    @Test
    fun markBadAndReset() {
        // Seeds the per-number counters that markBad is expected to remove.
        CoreLoader.prefs(app).edit().putInt("attempts_7", 1).putString("crashes_7", "1").commit()
        val seven = File(dir, "7.apk").apply { writeText("7") }
        CoreLoader.markBad(app, 7)
        assertEquals(setOf(7L), CoreLoader.badSet(app))
        assertFalse(CoreLoader.prefs(app).contains("attempts_7") || CoreLoader.prefs(app).contains("crashes_7"))
        assertFalse(seven.exists())

        // Empty files are enough: reset works from the names 8 and 9 and adds them to the bad set
        // with the earlier 7.
        val files = listOf(File(dir, "8.apk"), File(dir, "9.apk")).onEach { it.writeText("") }
        var told = 0
        CoreLoader.listeners.add(Runnable { told++ })
        CoreLoader.reset(app)
        assertEquals(setOf(7L, 8L, 9L), CoreLoader.badSet(app))
        assertTrue(files.none { it.exists() })
        assertNull(CoreUpdater.pendingName)
        assertEquals(1, told)
    }
}
