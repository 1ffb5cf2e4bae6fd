package com.prinovik.tools.shell

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.prinovik.tools.api.ServiceDelegate

/**
 * 外壳服务的转发基底。实际工作由热更新代码创建的 [ServiceDelegate] 完成，
 * 这里只把生命周期转交过去；拿不到代理时就停掉自己。
 */
abstract class DelegatingService : Service() {

    private var delegate: ServiceDelegate? = null

    override fun onCreate() {
        super.onCreate()
        // The subclass's full class name, such as com.prinovik.tools.hotspot.HotspotService, selects
        // the delegate. This stays null when no core is loaded.
        delegate = CoreLoader.get(this)?.entry?.createService(javaClass.name, this)
        delegate?.onCreate()
    }

    /** 没有代理时直接停掉自己，并且不要求系统重启服务。 */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        delegate?.onStartCommand(intent, flags, startId) ?: run {
            stopSelf()
            Service.START_NOT_STICKY
        }

    override fun onDestroy() {
        delegate?.onDestroy()
        super.onDestroy()
    }

    /**
     * Binding is not offered. These services are only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
