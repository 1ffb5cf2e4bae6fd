/*
 * Receives the onCreate, onStartCommand and onDestroy calls that a shell service forwards; only
 * onStartCommand has no default body.
 */
package com.prinovik.tools.api

import android.content.Intent

/**
 * 真正干活的服务实现。外壳里的服务把 [android.app.Service] 的生命周期调用一一转交到这里。
 */
interface ServiceDelegate {
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    fun onCreate() {}
    fun onDestroy() {}
}
