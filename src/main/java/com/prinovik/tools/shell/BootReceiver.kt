/*
 * Receives the system boot broadcast and passes its context and intent to whatever entry
 * CoreLoader yields, so each boot runs CoreLoader's lookup.
 */
package com.prinovik.tools.shell

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机广播的外壳，转交给热更新代码的 [com.prinovik.tools.api.CoreEntry.onBoot]；没有代码时什么都不做。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        CoreLoader.get(context)?.entry?.onBoot(context, intent)
    }
}
