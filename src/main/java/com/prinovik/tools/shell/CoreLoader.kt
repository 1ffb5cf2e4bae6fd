/*
 * Chooses one code package (a complete apk), loads it into the process with a DexClassLoader and
 * hands it a Shell. get() runs load once under a lock. load extracts the bundled package through
 * ensureFactory and checks each downloaded, digit-named apk with inspect. It then tries the
 * packages newest first, with the bundled one last. State is shared through the "core"
 * SharedPreferences: the "bad" version set, the per-version "attempts_" counters and "crashes_"
 * timestamp lists, and "factory_stamp". After a successful attach, a delayed main-thread task
 * clears the counter and removes older files, while guardCrashes counts uncaught exceptions.
 */
package com.prinovik.tools.shell

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.prinovik.tools.api.CoreEntry
import com.prinovik.tools.api.Shell
import dalvik.system.DexClassLoader
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 加载执行代码
 *
 * 每一份代码都是一个完整的 apk，APP 内置的叫出厂代码（永远能打开），下载来的叫热更新代码。
 * 只认 com.prinovik.tools.core 包名 + 指定签名，其他一律拒绝。
 *
 * 好坏判定：
 *   - 同一份代码，连着两次没跑满 10 秒就退出 → 烂代码，记下来，以后不打开
 *   - 跑满 10 秒 → 烂标记清零
 *   - 24 小时内崩溃 3 次 → 烂代码，下次打开走上一版
 *
 * 要求的壳版本（minShell）高于本壳 API 的代码不认
 */
object CoreLoader {
    const val TAG = "PaopaoTools"
    /**
     * Compared with each candidate's minShell, so a package declaring paopao.minShell 2 is skipped
     * while this is 1.
     */
    const val API = 1
    const val CORE_PACKAGE = "com.prinovik.tools.core"

    // 代码签名证书的 SHA-256
    private const val CERT_SHA256 =
        "4e50e6b951b9638d67ee002f999c34043a3159bbd33fbf05704ea5f1faf2b5d1"

    private const val FACTORY = "factory.apk"
    private const val HEALTHY_MS = 10_000L
    /**
     * A downloaded package whose counter has already reached 2 is marked bad instead of getting a
     * third try.
     */
    private const val MAX_ATTEMPTS = 2
    private const val MAX_CRASHES = 3
    private const val CRASH_WINDOW_MS = 24 * 60 * 60 * 1000L

    /**
     * Result of inspect for an apk that passed the package-name and signature checks; factory is
     * true only for the extracted bundled copy.
     */
    class Candidate(
        val file: File,
        val versionName: String,
        val versionCode: Long,
        val entryClass: String,
        val minShell: Int,
        val factory: Boolean,
    )

    class Loaded(
        val entry: CoreEntry,
        val versionName: String,
        val versionCode: Long,
        val factory: Boolean,
    )

    /**
     * Volatile so the unlocked fast path in get sees a value written under the lock; load also
     * writes it before attach and clears it on failure.
     */
    @Volatile
    private var loaded: Loaded? = null

    val running: Loaded? get() = loaded

    /**
     * When load returns null, loaded stays null, so a later call runs load again.
     */
    fun get(context: Context): Loaded? =
        loaded ?: synchronized(this) { loaded ?: load(context.applicationContext as Application).also { loaded = it } }

    internal fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("core", Context.MODE_PRIVATE)

    /**
     * Creates the directory on every call, so callers can list or write into it directly.
     */
    internal fun dir(context: Context): File = File(context.filesDir, "core").apply { mkdirs() }

    private fun load(app: Application): Loaded? {
        // 出厂代码随时能取，抽不到只是少一个候选
        val factory = runCatching { ensureFactory(app) }
            .onFailure { Log.e(TAG, "出厂代码释放失败", it) }
            .getOrNull()

        val prefs = prefs(app)
        val bad = badSet(app)
        // Files that fail inspect are deleted here, but files dropped by the filter stay on disk.
        // Example: with bundled versionCode 50, 57.apk passes and 48.apk is skipped.
        val local = dir(app).listFiles { f -> f.name.matches(Regex("""\d+\.apk""")) }
            ?.mapNotNull { inspect(app, it, false).also { c -> if (c == null) it.delete() } }
            .orEmpty()
            // 不认识的新壳、打上黑标的、老版代码，一律跳过
            .filter { it.minShell <= API && it.versionCode !in bad &&
                it.versionCode > (factory?.versionCode ?: 0L) }

        // 按版本号从新到旧试；烂的跳过，上一版顶上
        val candidates = (local.sortedByDescending { it.versionCode } + listOfNotNull(factory))
        // Example: local 60 and 55 plus bundled 50 gives the order 60, 55, 50; the bundled
        // candidate is never counted or marked bad.
        for (c in candidates) {
            if (!c.factory) {
                val key = "attempts_${c.versionCode}"
                val attempts = prefs.getInt(key, 0)
                if (attempts >= MAX_ATTEMPTS) {
                    Log.w(TAG, "热更新代码 ${c.versionName} 连续 $attempts 次没启动成功，退回上一版")
                    markBad(app, c.versionCode)
                    continue
                }
                // Committed synchronously before the load attempt, so a process that dies while
                // loading, or within 10 s, still leaves the count; two such starts reach
                // MAX_ATTEMPTS.
                prefs.edit().putInt(key, attempts + 1).commit()
            }
            try {
                // The parent is the shell's own class loader, so CoreEntry and Shell resolve to
                // the shell's classes, which the cast on the next line relies on.
                val cl = DexClassLoader(c.file.path, null, null, javaClass.classLoader)
                val entry = cl.loadClass(c.entryClass).getDeclaredConstructor().newInstance() as CoreEntry
                val result = Loaded(entry, c.versionName, c.versionCode, c.factory)
                // Set before attach so that running, which ShellImpl reads, already reports this
                // version during attach.
                loaded = result
                // Installed before attach, so a crash inside attach is counted too.
                if (!c.factory) guardCrashes(app, c)
                entry.attach(ShellImpl(app), app)
                // 安稳活下来才算好，清掉计数；安全删旧
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!c.factory) prefs.edit().remove("attempts_${c.versionCode}").apply()
                    cleanup(app, c.versionCode)
                }, HEALTHY_MS)
                Log.i(TAG, "已加载代码 ${c.versionName}(${c.versionCode})${if (c.factory) " 出厂" else ""}")
                return result
            } catch (t: Throwable) {
                // Any throwable from class loading, construction or attach moves on to the next
                // candidate; for a downloaded one, markBad also deletes its file.
                loaded = null
                Log.e(TAG, "加载代码 ${c.versionName} 失败", t)
                if (!c.factory) markBad(app, c.versionCode)
            }
        }
        // Reached only when every candidate, including the bundled one, failed or was skipped.
        return null
    }

    /** 释放出厂代码，用 lastUpdateTime 戳记判断是否需要重新释放 */
    private fun ensureFactory(app: Application): Candidate? {
        // lastUpdateTime changes when the app is installed or updated, so the asset is extracted
        // again after an update and reused otherwise.
        val stamp = app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
        val outFile = File(dir(app), FACTORY)
        val prefs = prefs(app)
        if (!outFile.exists() || prefs.getLong("factory_stamp", 0) != stamp) {
            // 先写到临时文件，再在原目录改名换过去
            val tmp = File(dir(app), "$FACTORY.tmp")
            // Removes a temp file left by an interrupted earlier extraction.
            tmp.delete()
            app.assets.open("core.apk").use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
            tmp.setReadOnly()
            outFile.delete()
            File(dir(app), "oat").deleteRecursively()   // 丢弃旧编译缓存
            // The thrown error is caught by runCatching in load, which then proceeds without the
            // bundled candidate.
            if (!tmp.renameTo(outFile)) error("改名失败")
            // Written only after the rename succeeds, so a failed extraction is retried on the
            // next launch.
            prefs.edit().putLong("factory_stamp", stamp).commit()
        }
        return inspect(app, outFile, true)
    }

    internal fun inspect(context: Context, file: File, factory: Boolean): Candidate? {
        @Suppress("DEPRECATION")
        val flags = PackageManager.GET_META_DATA or PackageManager.GET_SIGNING_CERTIFICATES or
            (if (Build.VERSION.SDK_INT < 30) PackageManager.GET_SIGNATURES else 0)
        // Returns null for an unreadable or non-apk file.
        val info = context.packageManager.getPackageArchiveInfo(file.path, flags)
        if (info == null) {
            Log.w(TAG, "${file.name} 不是有效的代码包")
            return null
        }
        if (info.packageName != CORE_PACKAGE) {
            Log.w(TAG, "${file.name} 包名不对：${info.packageName}")
            return null
        }
        // 验签：所有签名都必须是指定证书
        val signers = info.signingInfo?.apkContentsSigners?.takeIf { it.isNotEmpty() }
            ?: @Suppress("DEPRECATION") info.signatures
            ?: emptyArray()
        val ok = signers.isNotEmpty() && signers.all {
            sha256(it.toByteArray()) == CERT_SHA256
        }
        if (!ok) {
            Log.w(TAG, "${file.name} 签名不对")
            return null
        }
        // A missing metadata bundle or entry class rejects the file without a log line; minShell
        // defaults to 1, which equals API.
        val meta = info.applicationInfo?.metaData ?: return null
        val entry = meta.getString("paopao.entry") ?: return null
        val minShell = meta.getInt("paopao.minShell", 1)
        return Candidate(file, info.versionName ?: "", info.longVersionCode, entry, minShell, factory)
    }

    /**
     * Also works for a version with no file on disk; the bundled factory.apk never matches the
     * digit-named path.
     */
    fun markBad(context: Context, versionCode: Long) {
        val bad = badSet(context) + versionCode
        prefs(context).edit()
            .putStringSet("bad", bad.map { it.toString() }.toSet())
            .remove("attempts_$versionCode")
            .remove("crashes_$versionCode")
            .commit()
        File(dir(context), "$versionCode.apk").delete()
    }

    /**
     * Entries that do not parse as numbers are dropped.
     */
    internal fun badSet(context: Context): Set<Long> =
        prefs(context).getStringSet("bad", emptySet()).orEmpty().mapNotNull { it.toLongOrNull() }.toSet()

    /**
     * Example: running 60, files 60, 55, 52 and 48, bad {55}. After filtering and sorting, 55 is
     * deleted, 52 is kept for rollback and 48 is deleted.
     */
    private fun cleanup(context: Context, running: Long) {
        val bad = badSet(context)
        val files = dir(context).listFiles { f -> f.name.matches(Regex("""\d+\.apk""")) }
            ?.map { it to it.name.removeSuffix(".apk").toLong() }
            // 不删正在用的，也不删比它新的
            ?.filter { it.second < running }
            ?.sortedByDescending { it.second }
            .orEmpty()
        var keptLast = false   // 最新的旧版（用来回档）尽量留一份
        for ((f, code) in files) {
            if (!keptLast && code !in bad) { keptLast = true; continue }
            f.delete()
        }
    }

    /**
     * 崩溃地板线：这份代码 24 小时内崩过 3 次就算烂代码。
     */
    private fun guardCrashes(app: Application, c: Candidate) {
        // Captured so the new handler can pass each exception on; each call wraps whatever handler
        // was installed before.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val prefs = prefs(app)
                val key = "crashes_${c.versionCode}"
                val now = System.currentTimeMillis()
                // An empty stored value splits to a single blank entry, which is dropped. Example:
                // two timestamps within 24 h plus now gives size 3, which marks the version bad.
                val times = prefs.getString(key, "").orEmpty().split(',')
                    .mapNotNull { it.toLongOrNull() }
                    .filter { now - it < CRASH_WINDOW_MS }
                    .plus(now)
                Log.e(TAG, "热更新代码 ${c.versionName} 崩溃（24 小时内第 ${times.size} 次）", e)
                if (times.size >= MAX_CRASHES) {
                    Log.w(TAG, "热更新代码 ${c.versionName} 24 小时内崩溃 ${times.size} 次，拉黑，下次打开退回上一版")
                    prefs.edit().remove(key).commit()
                    markBad(app, c.versionCode)
                } else {
                    prefs.edit().putString(key, times.joinToString(",")).commit()
                }
            }
            // Called after the bookkeeping so the earlier handler's normal crash handling still
            // runs.
            prev?.uncaughtException(t, e)
        }
    }

    /** 重置执行代码：删光热更新代码，黑名单加上，下次打开用出厂版 */
    fun reset(context: Context) {
        // Blacklists every downloaded file plus the running downloaded version, but not the
        // bundled one. The running code is not unloaded and keeps running until the process
        // restarts.
        val files = dir(context).listFiles { f -> f.name.matches(Regex("""\d+\.apk""")) }.orEmpty()
        val codes = files.map { it.name.removeSuffix(".apk").toLong() } +
            listOfNotNull(running?.takeIf { !it.factory }?.versionCode)
        prefs(context).edit().putStringSet("bad", (badSet(context) + codes).map { it.toString() }.toSet()).commit()
        files.forEach { it.delete() }
        CoreUpdater.clearPending()
    }

    /** 换新代码后立刻启动：去 RestartActivity 重起进程，当前这个干掉 */
    fun restart(activity: Activity) {
        // Clears the running version's counter, so a deliberate restart within the 10 s window is
        // not counted as a failed start.
        running?.let { prefs(activity).edit().remove("attempts_${it.versionCode}").commit() }
        activity.startActivity(
            Intent(activity, RestartActivity::class.java)
                .putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        activity.finishAffinity()
    }

    /**
     * Lowercase hex with two digits per byte, matching the format of CERT_SHA256.
     */
    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(Locale.US, it) }

    // --- 壳子暴露给代码的能力 ---

    internal val listeners = CopyOnWriteArrayList<Runnable>()

    internal fun notifyListeners() {
        // Each listener runs inside runCatching, so one that throws does not stop the rest; the
        // copy-on-write list allows add or remove during iteration.
        listeners.forEach { runCatching { it.run() } }
    }

    /**
     * Shell values are fixed here, while the core fields read running, or CoreUpdater, anew on
     * every access.
     */
    private class ShellImpl(private val app: Application) : Shell {
        override val debug = false
        override val api = API
        override val versionName = "1.1.19"
        override val versionCode = 50L
        override val flavor = "public"
        override val coreVersionName get() = running?.versionName ?: ""
        override val coreVersionCode get() = running?.versionCode ?: 0L
        override val pendingCore get() = CoreUpdater.pendingName
        override val coreNeedsNewShell get() = CoreUpdater.needsNewShell

        override fun addListener(listener: Runnable) { listeners.add(listener) }
        override fun removeListener(listener: Runnable) { listeners.remove(listener) }

        override fun restartNow(activity: Activity) = restart(activity)
        override fun resetCore() = reset(app)
    }
}
