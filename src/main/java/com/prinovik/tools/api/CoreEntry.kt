package com.prinovik.tools.api

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

/**
 * 热更新代码的入口。外壳通过这个接口调用热更新代码。
 */
interface CoreEntry {

    /** 把外壳和 Application 交给热更新代码。 */
    fun attach(shell: Shell, app: Application)

    /** 由启动页 MainActivity 调用，打开真正的首页。 */
    fun onActivityCreate(activity: ComponentActivity, savedInstanceState: Bundle?)

    /** 为名为 [name] 的外壳服务创建实际干活的代理。 */
    fun createService(name: String, service: Service): ServiceDelegate

    /** 开机时由外壳转交过来。 */
    fun onBoot(context: Context, intent: Intent?)
}
