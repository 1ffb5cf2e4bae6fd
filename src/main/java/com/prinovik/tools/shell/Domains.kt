/*
 * Routes HTTP connections between a primary and a backup host by swapping only the URL prefix, so
 * the path and query stay the same. connect resolves the URL through current, tries it once, and
 * on an IOException retries once on the other host. A backup success sets a shared volatile
 * deadline that current checks, so later calls go straight to the backup; a primary success clears
 * it.
 */
package com.prinovik.tools.shell

import java.io.IOException
import java.net.HttpURLConnection

// 线路路由：新域连不通时回退旧域，旧域也连不通时再切回新域。
object Domains {
    const val API = "https://api.primary.example"
    const val API_OLD = "https://api.backup.example"
    // 新域前缀 → 旧域前缀，切换时保留同一后缀
    private val pairs = listOf(
        API to API_OLD,
    )

    // 第一次发现新域不可达后，在这段时间内直接走旧域而不再尝试新域（避免每次请求都吃连接超时）
    private const val STICKY_MS = 10 * 60 * 1000L
    @Volatile private var oldUntil = 0L

    /** 当前该用的域名：热备期内走旧域，否则原样返回 */
    fun current(url: String): String {
        // A URL matching no pair prefix comes back unchanged, even inside the sticky window.
        if (System.currentTimeMillis() < oldUntil) toOld(url)?.let { return it }
        return url
    }

    private fun toOld(url: String): String? = pairs.firstNotNullOfOrNull { (n, o) ->
        if (url.startsWith(n)) o + url.removePrefix(n) else null
    }
    private fun toNew(url: String): String? = pairs.firstNotNullOfOrNull { (n, o) ->
        if (url.startsWith(o)) n + url.removePrefix(o) else null
    }

    /**
     * 建一个连接并连通。当前线路连不通时换到另一条线重试：
     * - 从旧域切回新域成功 → 结束热备期；
     * - 从新域切到旧域成功 → 接下来 [STICKY_MS] 内直接走旧域。
     * 两条线都失败时抛出第二次的异常，第一次的异常作为 suppressed 附上。
     */
    @Throws(IOException::class)
    fun connect(url: String, make: (String) -> HttpURLConnection): HttpURLConnection {
        val cand = current(url)
        val conn = make(cand)
        try {
            conn.connect()
            return conn
        } catch (e: IOException) {
            conn.disconnect()
            // True when cand already uses the backup prefix, as it does during the sticky window.
            val backToNew = toNew(cand) != null
            // A URL with neither prefix has no alternate, so the first exception is rethrown.
            val alt = (if (backToNew) toNew(cand) else toOld(cand)) ?: throw e
            val r = make(alt)
            try { r.connect() } catch (e2: IOException) {
                r.disconnect(); e2.addSuppressed(e); throw e2
            }
            // A failover at time T keeps the backup until T plus 600000 ms.
            oldUntil = if (backToNew) 0L else System.currentTimeMillis() + STICKY_MS
            return r
        }
    }
}
