package com.prinovik.tools

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {

    /** Starts the manifest's launcher activity as Android's launcher does and prints what it shows. */
    @Test
    fun launcherShowsReinstallMessageWhenNoCodeLoads() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch
        ).setup().get()
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
        println("${activity.title}: ${screen.text}")
        assertEquals("跑跑工具的代码加载失败，请重新安装跑跑工具。", screen.text)
    }
}
