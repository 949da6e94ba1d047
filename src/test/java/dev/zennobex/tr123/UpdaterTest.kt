/*
 * Runs the app's updater against a release feed served by a JDK HttpServer on loopback. Each value
 * the test puts in feed is the JSON answer to /latest.json, and /tr123.apk always returns the same
 * bytes. Before each test, the app's Settings point at that server and the package gets a signing
 * certificate, so the feed's signer (a SHA-256 hex) either matches it or does not. The main test
 * rewrites the feed between clicks on CHECK NOW and reads Updater.phase, which is shared static
 * state, along with the texts shown. feedReads counts requests, so the test can tell whether the
 * start-up check ran.
 */
package dev.zennobex.tr123

import android.content.Intent
import android.content.pm.Signature
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sun.net.httpserver.HttpServer
import dev.zennobex.tr123.update.Updater
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger

/** App updates against a release feed served on loopback. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val cert = "stand-in signing certificate".toByteArray()
    /**
     * Bytes cycle through 0..255 via toByte(), so a shifted or truncated download fails the
     * byte-for-byte comparison at the end.
     */
    private val apk = ByteArray(300_000) { it.toByte() }
    private val feedReads = AtomicInteger()
    private var feed = ""
    private lateinit var server: HttpServer

    /**
     * Lowercase hex, two digits per byte from %02x: a byte of 0x0a gives "0a", so a 32-byte digest
     * gives 64 characters.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /**
     * The default signer is the digest of the certificate installed in serve(), so release(v)
     * alone describes an update signed with the app's own key.
     */
    private fun release(version: String, signer: String = hex(cert)) {
        // The notes hold a heading, a quoted line and a list item; the final check expects "##
        // Changes\n- Faster maps" to be shown, without the quoted line.
        feed = """{"version": "$version", "notes": "## Changes\n> quoted\n\n- Faster maps", "apk": "tr123.apk", "signer": "$signer"}"""
    }

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port, which is then read back from server.address to
        // build the feed URL.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/latest.json") { ex ->
            feedReads.incrementAndGet()
            val body = feed.toByteArray()
            // An empty feed answers 404, and a length of -1 tells HttpServer that no body follows;
            // the FAILED step expects "HTTP 404".
            ex.sendResponseHeaders(if (feed.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.createContext("/tr123.apk") { ex ->
            ex.sendResponseHeaders(200, apk.size.toLong())
            ex.responseBody.use { it.write(apk) }
        }
        server.start()
        Settings(app).updateFeed = "http://localhost:${server.address.port}/latest.json"
        // Off, so that the first launch reads nothing from the feed.
        Settings(app).updateCheck = false
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
    }

    @After
    fun stop() = server.stop(0)

    private fun checkNow(): Updater.Phase {
        compose.onNodeWithText("CHECK NOW").performScrollTo().performClick()
        // Returns whichever phase ended CHECKING, so a failed check shows up as FAILED rather than
        // as a timeout.
        compose.waitUntil(10_000) { Updater.phase != Updater.Phase.CHECKING }
        return Updater.phase
    }

    @Test
    fun checksAtStartAndOnRequestThenInstalls() {
        release("1.1.0")
        // The start-up check runs only when switched on and a day has passed.
        compose.launchLauncher().close()
        Settings(app).updateCheck = true
        Settings(app).lastUpdateCheck = System.currentTimeMillis()
        compose.launchLauncher().close()
        // Neither launch reached the feed: the first because the check was off, the second because
        // the last check was just now.
        assertEquals(0, feedReads.get())
        // 0 puts the last check long in the past, so the next launch checks.
        Settings(app).lastUpdateCheck = 0L
        compose.launchLauncher()
        compose.waitUntil(10_000) { Updater.phase == Updater.Phase.AVAILABLE }
        assertEquals(1, feedReads.get())
        compose.onNodeWithText("Version 1.1.0 is available: Options → App updates.").assertExists()
        compose.onNodeWithText("OPTIONS").performClick()

        release("1.0.0")
        assertEquals(Updater.Phase.UP_TO_DATE, checkNow())
        compose.onNodeWithText("You have the latest version (1.0.0).").assertExists()

        release("1.1.0", signer = hex("someone else".toByteArray()))
        assertEquals(Updater.Phase.KEY_MISMATCH, checkNow())
        compose.onNodeWithText("Version 1.1.0 is available.").assertExists()
        compose.onNodeWithText("DOWNLOAD AND INSTALL").assertDoesNotExist()

        // A failed check after it still offers nothing signed with another key.
        feed = ""
        // After KEY_MISMATCH, a failed check must still not bring back the install button.
        assertEquals(Updater.Phase.FAILED, checkNow())
        compose.onNodeWithText("Update check failed: HTTP 404").assertExists()
        compose.onNodeWithText("DOWNLOAD AND INSTALL").assertDoesNotExist()

        release("1.1.0")
        assertEquals(Updater.Phase.AVAILABLE, checkNow())
        compose.onNodeWithText("Version 1.1.0 is available.").assertExists()
        compose.onNodeWithText("## Changes\n- Faster maps").assertExists()
        compose.onNodeWithText("DOWNLOAD AND INSTALL").performScrollTo().performClick()
        val install = compose.nextStarted()!!
        compose.waitUntil(10_000) { Updater.phase == Updater.Phase.INSTALLING }
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("dev.zennobex.tr123.updates", install.data!!.authority)
        // The download lands in the cache as updates/update-<version>.apk.
        assertArrayEquals(apk, File(app.cacheDir, "updates/update-1.1.0.apk").readBytes())
    }

    @Test
    fun versionsCompareByNumber() {
        // Parts compare as numbers: 10 > 9, although the string "1.9" sorts after "1.10".
        assertTrue(Updater.newer("1.10", "1.9"))
        assertFalse(Updater.newer("1.9", "1.10"))
        // A trailing .0 does not make a version newer.
        assertFalse(Updater.newer("1.2.0", "1.2"))
    }
}
