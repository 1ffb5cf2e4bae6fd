/*
 * Tests how the launcher activity extracts the shipped core.apk asset to core/factory.apk and then
 * refuses it, under Robolectric. start() resolves the launch intent from the manifest, builds and
 * sets up that activity, and returns the text of its single TextView. installedAt() sets the
 * package's last update time, which the loader saves as factory_stamp. Between starts the test
 * overwrites the extracted file and changes that time. This shows that extraction happens again
 * only when the install time changes.
 */
package com.prinovik.tools

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import com.prinovik.tools.shell.CoreLoader
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the manifest's launcher activity as Android's launcher does and prints what it shows. */
    private fun start(): CharSequence {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get()
        // The first child of the content view is expected to be a TextView; the cast fails the
        // test otherwise.
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("${activity.title}: ${screen.text}")
        return screen.text
    }

    private fun installedAt(time: Long) {
        // Changing lastUpdateTime stands for an app update; the loader compares it with the saved
        // factory_stamp.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = time
    }

    @Test
    fun startExtractsFactoryCodeRefusesItAndAsksToReinstall() {
        installedAt(1000)
        assertEquals("跑跑工具的代码加载失败，请重新安装跑跑工具。", start())

        val factory = File(app.filesDir, "core/factory.apk")
        val shipped = app.assets.open("core.apk").use { it.readBytes() }
        assertArrayEquals(shipped, factory.readBytes())
        // The extracted copy is left without owner write permission.
        assertFalse(PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(factory.toPath()))
        assertEquals(1000L, CoreLoader.prefs(app).getLong("factory_stamp", 0))
        assertTrue(ShadowLog.getLogsForTag(CoreLoader.TAG).any { it.msg == "factory.apk 不是有效的代码包" })

        // The same install is not extracted again; an update of the app is.
        factory.setWritable(true)
        // Write access is given back only so the test can replace the copy with marker text.
        factory.writeText("old")
        start()
        // The stamp is still 1000, so the marker survives and nothing is extracted.
        assertEquals("old", factory.readText())
        installedAt(2000)
        start()
        assertArrayEquals(shipped, factory.readBytes())
        assertEquals(2000L, CoreLoader.prefs(app).getLong("factory_stamp", 0))
    }
}
