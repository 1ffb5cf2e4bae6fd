/*
 * Loads hot-update code through CoreLoader and hands page creation to its entry. If nothing loads,
 * a built-in message asks the user to reinstall. If the entry fails, bundled code rethrows; any
 * other version is marked bad by its versionCode and the app restarts. Update checking starts only
 * after a page opens successfully.
 */
package com.prinovik.tools

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.prinovik.tools.shell.CoreLoader
import com.prinovik.tools.shell.CoreUpdater

/**
 * 跑跑工具的小壳窗口。
 *
 * 它自己几乎什么都不做，只负责取得热更新代码，再把页面交给它打开。
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loaded = CoreLoader.get(this)
        if (loaded == null) {
            // 这里是小壳自带的“紧急窗口”，用来告诉用户重新安装跑跑工具。
            setContentView(TextView(this).apply {
                text = "跑跑工具的代码加载失败，请重新安装跑跑工具。"
                textSize = 28f
                setPadding(80, 80, 80, 80)
            })
            return
        }
        try {
            // Catching Throwable sends Errors as well as exceptions from the entry to the recovery
            // path.
            loaded.entry.onActivityCreate(this, savedInstanceState)
        } catch (e: Throwable) {
            Log.e(CoreLoader.TAG, "热更新代码 ${loaded.versionName} 打开页面失败", e)
            // 自带代码出错时直接抛出；其余版本标记为坏版本后重启。
            if (loaded.factory) throw e
            CoreLoader.markBad(this, loaded.versionCode)
            CoreLoader.restart(this)
            return
        }
        // 页面打开后再在后台检查更新。
        CoreUpdater.checkAsync(this)
    }
}
