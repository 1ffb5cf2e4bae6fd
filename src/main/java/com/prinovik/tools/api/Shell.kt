/*
 * Gives the core code the package and core versions, the pending-update state and build info, plus
 * listener registration and calls to restart the app or reset the core.
 */
package com.prinovik.tools.api

import android.app.Activity

/**
 * 外壳提供给 [CoreEntry] 的接口。
 */
interface Shell {

    /** 外壳接口版本 */
    val api: Int

    /** 安装包代码版本 */
    val versionCode: Long
    val versionName: String

    /** 当前运行的热更新代码版本 */
    val coreVersionCode: Long
    val coreVersionName: String

    /** 已经下载好的新版本名字，等重启生效 */
    val pendingCore: String?

    /** 新代码要求先更新安装包 */
    val coreNeedsNewShell: Boolean

    val debug: Boolean
    val flavor: String

    /** 状态变化时通知 UI。回调可能不在主线程 */
    fun addListener(listener: Runnable)
    fun removeListener(listener: Runnable)

    /** 立即重启应用，让新代码生效 */
    fun restartNow(activity: Activity)

    /** 重置热更新代码 */
    fun resetCore()
}
