/*
 * Kills the process whose pid arrives in EXTRA_PID, starts MainActivity in a cleared new task,
 * then ends its own process.
 */
package com.prinovik.tools.shell

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process

/**
 * 用于重启应用：结束传入的旧进程，重新打开 MainActivity，然后退出自身所在的进程。
 */
class RestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val oldPid = intent.getIntExtra(EXTRA_PID, -1)
        // A missing extra gives -1, so nothing is killed.
        if (oldPid > 0) {
            Process.killProcess(oldPid)
        }
        startActivity(
            Intent().setClassName(this, "com.prinovik.tools.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
        Runtime.getRuntime().exit(0)
    }

    companion object {
        const val EXTRA_PID = "pid"
    }
}
