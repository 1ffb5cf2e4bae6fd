/*
 * Asks a remote update service for a core package newer than any on disk, and fetches it on a
 * background thread. The download goes to a temp file, with size and SHA-256 checked while it
 * streams. CoreLoader.inspect must then return matching metadata before the file is renamed into
 * place. The volatile fields pendingName and needsNewShell carry state to the UI, and each change
 * to them is followed by CoreLoader.notifyListeners. checkAsync is the entry point.
 */
package com.prinovik.tools.shell

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * 热更新代码的拉取器。问更新服务有没有新的热更新代码包，有就下载下来，
 * 校验大小、SHA-256 和签名后放进代码目录，下次打开生效。
 */
object CoreUpdater {

    /**
     * Query parameters for the version, product and channel are appended to this in check.
     */
    private const val CHECK_URL = "https://updates.example/api/v2/ota/check/public"

    /** 更新服务里热更新代码的发布通道 */
    private const val CHANNEL = "v2-core"

    /** 两次检查之间的最短间隔 */
    private const val MIN_INTERVAL_MS = 30 * 60 * 1000L

    /**
     * Zero means no check has started yet, which lets the first call through the interval test.
     */
    @Volatile
    private var lastCheck = 0L

    /**
     * 下完、校验好的新代码版本名，等着重启生效。
     */
    @Volatile
    var pendingName: String? = null
        private set

    /** 新代码要求更新的安装包 */
    @Volatile
    var needsNewShell = false
        private set

    /**
     * This flag skips a new check while one thread is still flagged as working.
     */
    @Volatile private var running = false

    fun checkAsync(context: Context) {
        val app = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        // The interval test uses elapsedRealtime, so a call 10 minutes after the last start
        // returns, because 600000 is less than 1800000.
        if (running || (lastCheck != 0L && now - lastCheck < MIN_INTERVAL_MS)) return
        running = true
        // The time is stamped at the start, not at the end, so a check that failed still blocks
        // retries for 30 minutes.
        lastCheck = now
        Thread({
            // Any exception from check is caught here, so network, parse or verification failures
            // are only logged.
            runCatching { check(app) }
                .onFailure { Log.w(CoreLoader.TAG, "热更新检查失败：$it") }
            // This runs after both success and failure, so a later call can start again.
            running = false
        }, "core-update").start()
    }

    /** 清掉"已准备"标记并通知监听者 */
    fun clearPending() {
        pendingName = null
        CoreLoader.notifyListeners()
    }

    private fun check(context: Context) {
        // This local shadows the field and holds the loaded core; with no core loaded, nothing is
        // checked.
        val running = CoreLoader.running ?: return
        val dir = CoreLoader.dir(context)
        // Takes the largest of the running version and the numeric names of N.apk files, so an
        // update already downloaded is not offered again; for example, files 12.apk and 15.apk
        // with 12 running give 15.
        val highest = ((dir.listFiles { f -> f.name.matches(Regex("\\d+\\.apk")) } ?: emptyArray())
            .mapNotNull { it.name.removeSuffix(".apk").toLongOrNull() } + running.versionCode).max()

        val conn = open("$CHECK_URL?version_code=$highest&product=paozi&channel=$CHANNEL")
        conn.setRequestProperty("X-CarHome-Fingerprint", fingerprint(context))
        val json: JSONObject = try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val payload = JSONObject(body)
            // Any code other than OK is an error; a blank message falls back to the code itself.
            if (payload.optString("code") != "OK") {
                throw IOException(payload.optString("message").ifBlank { payload.optString("code") })
            }
            // A missing data object makes this null, and the elvis after finally then returns
            // quietly.
            payload.optJSONObject("data")
        } finally {
            conn.disconnect()
        } ?: return

        if (!json.optBoolean("update_available")) return

        val newCode = json.getLong("version_code")
        val url = json.optString("download_url")
        // An offer that is not above highest, or that has no URL, is ignored.
        if (newCode <= highest || url.isBlank()) return
        if (CoreLoader.badSet(context).contains(newCode)) {
            Log.i(CoreLoader.TAG, "新代码 $newCode 之前在本机出过问题，跳过")
            return
        }

        // The .tmp suffix keeps a partial file out of the N.apk pattern used for highest.
        val candidate = File(dir, "$newCode.tmp")
        // The hash is lowercased to match the hex from download; a missing size gives -1, which
        // turns off the size check.
        download(url, candidate, json.optLong("size_bytes", -1), json.getString("sha256").lowercase(Locale.US))
        val meta = CoreLoader.inspect(context, candidate, false)
        // The version code inside the package must equal the one the server announced.
        if (meta == null || meta.versionCode != newCode) {
            candidate.delete()
            throw IOException("下载的代码包验签不通过")
        }

        // This shell's interface is CoreLoader.API. A package needing more is deleted and only the
        // flag is raised.
        if (meta.minShell > CoreLoader.API) {
            candidate.delete()
            Log.i(CoreLoader.TAG, "新代码 ${meta.versionName} 要求壳接口 ${meta.minShell}，本机 ${CoreLoader.API}，要先更新安装包")
            needsNewShell = true
            CoreLoader.notifyListeners()
            return
        }

        candidate.setReadOnly()
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked.
        if (!candidate.renameTo(File(dir, "$newCode.apk"))) throw IOException("改名失败")
        Log.i(CoreLoader.TAG, "新代码 ${meta.versionName} 已下载，下次打开生效")
        // This is set only once the file has its final N.apk name.
        pendingName = meta.versionName
        CoreLoader.notifyListeners()
    }

    /**
     * Writes and hashes the same bytes in one pass through a 64 KiB buffer, and deletes the output
     * if a check fails.
     */
    private fun download(url: String, out: File, sizeBytes: Long, expectSha256: String) {
        val conn = open(url)
        try {
            if (conn.responseCode != 200) throw IOException("下载失败 HTTP ${conn.responseCode}")
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        written += n
                    }
                }
            }
            // Formats each byte as two lowercase hex digits, so 0x0A becomes "0a", giving 64
            // characters in all.
            val sha256 = digest.digest().joinToString("") { "%02x".format(Locale.US, it) }
            // A size of zero or less skips the length test, but the hash is always compared.
            if ((sizeBytes > 0 && written != sizeBytes) || sha256 != expectSha256) {
                out.delete()
                throw IOException("下载的代码包校验不通过")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Shared setup for both the check request and the download: 15 s to connect, 30 s per read,
     * redirects followed.
     */
    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "PaopaoTools/1.1.19")
        }

    /** 设备指纹：android_id 与系统指纹的 SHA-256，随检查请求发送 */
    private fun fingerprint(context: Context): String {
        // A failed or null ANDROID_ID lookup still yields a hash, because it is folded into the
        // empty string.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        return CoreLoader.sha256(
            "paopao-tools|$androidId|${Build.FINGERPRINT}".toByteArray()
        )
    }
}
