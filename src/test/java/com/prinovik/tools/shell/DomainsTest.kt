/*
 * Tests Domains.connect failing over between API and API_OLD through a fake connection factory
 * that records every URL it is given. Hosts passed to make() get a real connection to a local
 * ServerSocket, which accepts through its backlog without any HTTP reply. Any other host throws
 * IOException carrying its URL. Domains keeps the last working host between calls, so the three
 * calls in the first test depend on each other's order.
 */
package com.prinovik.tools.shell

import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DomainsTest {
    /**
     * Port 0 picks a free port, bound to loopback only.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val tried = mutableListOf<String>()
    private val primary = "${Domains.API}/v1/ping?x=1"
    /**
     * Same path and query on the backup host, so only the host part is expected to change.
     */
    private val backup = "${Domains.API_OLD}/v1/ping?x=1"

    @After
    fun close() = server.close()

    /** Hosts named in [up] answer on 127.0.0.1; any other fails to connect with its URL as message. */
    private fun make(vararg up: String): (String) -> HttpURLConnection = { url ->
        tried += url
        if (up.any { url.startsWith(it) }) {
            URL("http://127.0.0.1:${server.localPort}/").openConnection() as HttpURLConnection
        } else object : HttpURLConnection(URL(url)) {
            override fun connect() = throw IOException(url)
            override fun disconnect() {}
            override fun usingProxy() = false
        }
    }

    @Test
    fun failsOverStaysOnBackupAndGoesBackWhenBackupFails() {
        // Primary fails and backup answers: both are tried in that order, and backup becomes
        // current.
        Domains.connect(primary, make(Domains.API_OLD)).disconnect()
        assertEquals(listOf(primary, backup), tried)
        assertEquals(backup, Domains.current(primary))

        tried.clear()
        // With backup current it is tried first, and because it answers, primary is never touched.
        Domains.connect(primary, make(Domains.API, Domains.API_OLD)).disconnect()
        assertEquals(listOf(backup), tried)

        tried.clear()
        // When the current backup fails, primary is tried next and becomes current again.
        Domains.connect(primary, make(Domains.API)).disconnect()
        assertEquals(listOf(backup, primary), tried)
        assertEquals(primary, Domains.current(primary))
    }

    @Test
    fun errors() {
        // Both hosts fail: the second error is thrown, the first rides along as suppressed.
        val both = assertThrows(IOException::class.java) { Domains.connect(primary, make()) }
        assertEquals(2, tried.size)
        assertEquals(tried[1], both.message)
        assertEquals(tried[0], both.suppressed.single().message)

        // A URL of neither host has no other line: its own error comes back.
        tried.clear()
        val other = "https://other.example/v1"
        val e = assertThrows(IOException::class.java) { Domains.connect(other, make()) }
        assertEquals(listOf(other), tried)
        assertEquals(other, e.message)
    }
}
