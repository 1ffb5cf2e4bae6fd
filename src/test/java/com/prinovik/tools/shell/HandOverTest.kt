/*
 * Checks what the shell components do around the loaded code, under Robolectric. With no code, the
 * hotspot and remote ADB services stop themselves and return START_NOT_STICKY. A boot broadcast
 * reaches CoreLoader, which extracts the factory copy. CoreLoader.restart hands off to
 * RestartActivity, which kills the old pid and launches MainActivity in a fresh task. A temporary
 * SecurityManager turns RestartActivity's final exit into an exception so the test JVM keeps
 * running. It is put back in finally so later tests are unaffected.
 */
package com.prinovik.tools.shell

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.prinovik.tools.MainActivity
import com.prinovik.tools.hotspot.HotspotService
import com.prinovik.tools.remote.RemoteAdbService
import java.io.File
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** What the shell hands to the loaded code, and what it does when there is none. */
@RunWith(RobolectricTestRunner::class)
class HandOverTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun servicesWithNoCodeStopThemselvesAndAskNotToBeRestarted() {
        for (type in listOf(HotspotService::class.java, RemoteAdbService::class.java)) {
            val intent = Intent(app, type)
            // The service must be declared in the manifest, not only exist as a class.
            assertNotNull(app.packageManager.resolveService(intent, 0))
            val service = Robolectric.buildService(type, intent).create().get()
            assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1))
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun bootBroadcastAsksCoreLoaderForCode() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The broadcast is delivered on the main looper, which must be idled before its effect can
        // be checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Asking CoreLoader for code extracts the factory copy.
        assertTrue(File(app.filesDir, "core/factory.apk").exists())
    }

    @Test
    fun restartKillsTheCallerAndOpensMainActivityAfresh() {
        // A fixed fake pid lets the test check that the same pid is passed on and later killed.
        ShadowProcess.setPid(4321)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        CoreLoader.restart(main)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(RestartActivity::class.java.name, restart.component!!.className)
        assertEquals(Process.myPid(), restart.getIntExtra(RestartActivity.EXTRA_PID, -1))
        assertTrue(main.isFinishing)
        val info = app.packageManager.getActivityInfo(ComponentName(app, RestartActivity::class.java), 0)
        // RestartActivity is declared in another process, so killing the caller's pid does not end
        // it too.
        assertNotEquals(app.packageName, info.processName)

        // RestartActivity ends its own process at the end: stop that exit here.
        val old = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
            // All other permission checks pass, so only exit is blocked.
            override fun checkPermission(perm: Permission) {}
        })
        try {
            assertThrows(SecurityException::class.java) {
                Robolectric.buildActivity(RestartActivity::class.java, restart).create()
            }
        } finally {
            System.setSecurityManager(old)
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val again = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, again.component!!.className)
        // Together the two flags start MainActivity in a new task and clear any old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, again.flags)
    }
}
