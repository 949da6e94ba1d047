package dev.zennobex.tr123

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import dev.zennobex.tr123.steam.CloudSaves
import dev.zennobex.tr123.steam.GameDownload
import dev.zennobex.tr123.steam.SteamAchievements
import dev.zennobex.tr123.steam.SteamPresence
import dev.zennobex.tr123.steam.SteamSession
import dev.zennobex.tr123.steam.SteamSession.Phase
import dev.zennobex.tr123.ui.AchievementIcons
import `in`.dragonbra.javasteam.standin.StandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SteamTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /** This test's copy of the Steam stand-in's folder. */
    private lateinit var steam: File

    @Before
    fun reset() {
        steam = tmp.newFolder("steam")
        File("stubs/javasteam-example").copyRecursively(steam)
        System.setProperty(StandIn.DIR_PROPERTY, steam.path)
        // The Steam objects live once per process: every test starts signed out, without a token.
        SteamSession.init(app)
        if (SteamSession.phase != Phase.SIGNED_OUT || SteamSession.hasToken) SteamSession.signOut()
        AppState.lowerScreen = false
        AppState.achievementsTab = false
        AppState.optionsOpen = false
    }

    /** Quiets what keeps running in the background, while this test's folders still exist. */
    @After
    fun quiet() {
        SteamPresence.stop()
        SteamSession.signOut()
        Settings(app).cloudAutoUpload = false
        SteamAchievements.syncEnabled = false
        SteamAchievements.tabEnabled = false
        StandIn.ownedApps.clear()
        StandIn.beforeStatsStore = null
    }

    /** Waits for [condition], running what background threads posted to the main thread. */
    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun openOptions() {
        compose.launchLauncher()
        compose.onNodeWithText("OPTIONS").performClick()
    }

    private fun signIn(name: String, password: String) {
        if (!shown("Steam username")) click("Use password")
        // A quick failure may leave the form in place with the last name in it.
        compose.onNodeWithText("Steam username").performScrollTo().performTextReplacement(name)
        compose.onNodeWithText("Password").performTextReplacement(password)
        click("Sign in")
    }

    private fun signedIn(name: String) {
        until { SteamSession.phase == Phase.SIGNED_IN && SteamSession.licensesReady }
        compose.onNodeWithText("Signed in as $name").assertExists()
    }

    /** For tests about what comes after the sign-in. */
    private fun signInDirectly() {
        SteamSession.loginCredentials("alice", "alice-pass-1")
        until { SteamSession.phase == Phase.SIGNED_IN && SteamSession.licensesReady }
    }

    /** Steam drops the connection; the saved token stays. */
    private fun dropConnection() {
        SteamSession.client!!.disconnect()
        until { SteamSession.phase == Phase.SIGNED_OUT }
    }

    private fun qrFile(url: String) = File(steam, "qr/" + url.substringAfterLast('/'))

    /** A save file of [slots] slots, the first [used] of them used (marked with [mark]). */
    private fun save(slots: Int, used: Int, mark: Int) =
        ByteArray(SaveFiles.HEADER + slots * SaveFiles.SLOT).also { d ->
            repeat(used) { d[SaveFiles.HEADER + it * SaveFiles.SLOT + 7] = mark.toByte() }
        }

    @Test
    fun passwordAndSteamGuardSignInThenSignOut() {
        openOptions()
        signIn("alice", "not-her-password")
        until { SteamSession.phase == Phase.SIGNED_OUT }
        compose.onNodeWithText("Wrong account name or password").assertExists()

        // Bob's account asks for a Steam Guard code, and again after a wrong one.
        signIn("bob", "bob-pass-2")
        until { SteamSession.phase == Phase.NEED_CODE }
        compose.onNodeWithText("Enter the Steam Guard code from the Steam app").assertExists()
        compose.onNodeWithText("Code").performTextInput("AAAAA")
        click("Submit")
        until { SteamSession.phase == Phase.NEED_CODE && SteamSession.codePrompt.startsWith("That code was wrong") }
        compose.onNodeWithText("That code was wrong. Enter the Steam Guard code from the Steam app").assertExists()
        compose.onNodeWithText("Code").performTextReplacement("K7F3Q")
        click("Submit")
        signedIn("bob")

        click("Sign out")
        compose.onNodeWithText("Signed out").assertExists()
        // The saved sign-in is forgotten: only the sign-in choices are left.
        compose.onNodeWithText("Sign in with QR code").assertExists()
    }

    @Test
    fun qrSignInThenTheSavedTokenReconnectsUntilSteamRevokesIt() {
        openOptions()
        click("Sign in with QR code")
        until { SteamSession.phase == Phase.QR && SteamSession.qrUrl != null }
        val first = SteamSession.qrUrl!!
        // Steam replaces the code; the app shows the new one, and approving that one signs in.
        qrFile(first).delete()
        until { SteamSession.qrUrl.let { it != null && it != first } }
        qrFile(SteamSession.qrUrl!!).writeText("alice")
        signedIn("alice")

        dropConnection()
        compose.onNodeWithText("Saved sign-in: alice").assertExists()
        click("Reconnect")
        signedIn("alice")

        // Steam out of reach: the sign-in fails, but the token is kept for later.
        dropConnection()
        System.clearProperty(StandIn.DIR_PROPERTY)
        click("Reconnect")
        until { SteamSession.phase == Phase.SIGNED_OUT }
        compose.onNodeWithText("Could not reach Steam").assertExists()
        compose.onNodeWithText("Saved sign-in: alice").assertExists()

        // A token Steam revoked is refused and forgotten.
        System.setProperty(StandIn.DIR_PROPERTY, steam.path)
        File(steam, "tokens/alice").writeText("")
        click("Reconnect")
        until { SteamSession.phase == Phase.SIGNED_OUT }
        compose.onNodeWithText("Steam refused the sign-in (AccessDenied)").assertExists()
        compose.onNodeWithText("Sign in with QR code").assertExists()
    }

    @Test
    fun downloadNeedsTheGameOwnedThenVerifyRepairsTheInstall() {
        // The depot also holds the files that make an install look valid.
        val depot = File(steam, "depots/2478971")
        for (f in listOf("tomb123.exe", "1/tomb1.dll", "2/tomb2.dll", "3/tomb3.dll")) {
            File(depot, f).apply { parentFile!!.mkdirs() }.writeText("module $f")
        }
        openOptions()
        signIn("alice", "alice-pass-1")
        signedIn("alice")
        click("Download from Steam")
        until { !GameDownload.running }
        compose.onNodeWithText("Download failed: App 2478970 (depot 2478971) is not available from this account").assertExists()

        // Bought meanwhile: the download signs in again with the saved token and gets the licence.
        StandIn.ownedApps += GameDownload.APP_ID
        dropConnection()
        click("Download from Steam")
        until { !GameDownload.running }
        compose.onNodeWithText("Download complete").assertExists()
        val install = File(Settings(app).installDir)
        val files = depot.walk().filter { it.isFile }.map { it.relativeTo(depot).path }.toList()
        for (f in files) assertArrayEquals(f, File(depot, f).readBytes(), File(install, f).readBytes())

        // Verify: a damaged file is fetched again, an intact one is left alone.
        File(install, "data/version.txt").writeText("damaged")
        val intact = File(install, "README.txt").apply { setLastModified(1_000_000_000_000) }
        click("Verify / repair game files")
        until { !GameDownload.running }
        compose.onNodeWithText("Download complete").assertExists()
        assertEquals(File(depot, "data/version.txt").readText(), File(install, "data/version.txt").readText())
        assertEquals(1_000_000_000_000, intact.lastModified())
    }

    @Test
    fun presenceShowsTheGameWhilePlayingUntilSwitchedOff() {
        signInDirectly()
        val game = compose.playGame()
        val presence = File(steam, "presence/alice")
        until { presence.isFile && presence.readText() == "${GameDownload.APP_ID}\n" }
        game.press(KeyEvent.KEYCODE_MENU)
        click("  Show as playing on Steam (counts playtime)")
        until { presence.readText().isEmpty() }
    }

    @Test
    fun cloudSavesComeDownGoUpAutomaticallyStopAtAConflictAndAreForcedUp() {
        val settings = Settings(app)
        val local = SaveFiles.file(settings).apply { parentFile!!.mkdirs() }
        val cloudDir = File(steam, "cloud/alice/${GameDownload.APP_ID}").apply { mkdirs() }
        val cloud = File(cloudDir, "savegame.dat")
        val mine = save(2, 1, 1).also(local::writeBytes)
        val fromCloud = save(3, 2, 2).also(cloud::writeBytes)
        // The automatic upload watches the save file of the settings it starts with; a watcher
        // from an earlier test of this process watches that test's files.
        CloudSaves::class.java.getDeclaredField("watching").apply { isAccessible = true }.setBoolean(null, false)
        CloudSaves.watch(settings)
        openOptions()
        signIn("alice", "alice-pass-1")
        signedIn("alice")

        click("From Steam Cloud")
        until { shown("Use cloud saves") }
        compose.onNodeWithText("Steam Cloud: 2 saves", substring = true).assertExists()
        click("Use cloud saves")
        compose.onNodeWithText("Imported 2 saves (old file backed up)").assertExists()
        assertArrayEquals(fromCloud, local.readBytes())
        val backup = local.parentFile!!.listFiles { f -> f.name.startsWith("savegame.dat.bak-") }!!.single()
        assertArrayEquals(mine, backup.readBytes())

        // Playing with the automatic upload on: the game's next save goes up once it is quiet.
        click("  Upload saves to Steam Cloud while playing")
        val played = save(2, 2, 3).also(local::writeBytes)
        local.setLastModified(System.currentTimeMillis() - 60_000)
        until { CloudSaves.autoStatus == "Uploaded 2 saves to Steam Cloud" }
        assertArrayEquals(played, cloud.readBytes())

        // Another device changed the cloud saves: the next save is not uploaded over them.
        val elsewhere = save(2, 1, 4).also(cloud::writeBytes)
        val later = save(12, 3, 5).also(local::writeBytes)
        local.setLastModified(System.currentTimeMillis() - 30_000)
        until { CloudSaves.conflict }
        assertArrayEquals(elsewhere, cloud.readBytes())
        compose.onNodeWithText("Steam Cloud has newer saves from another device", substring = true).assertExists()

        // The person keeps this device's saves: the cloud file is backed up here, then replaced
        // (the file is larger than one upload block).
        click("To Steam Cloud")
        click("Upload")
        until { shown("Uploaded 3 saves to Steam Cloud") }
        assertArrayEquals(later, cloud.readBytes())
        val cloudBackups = File(local.parentFile, "cloud-backups").listFiles()!!.map { it.readBytes() }
        assertTrue(cloudBackups.any { it.contentEquals(elsewhere) })
        assertTrue(cloudBackups.any { it.contentEquals(fromCloud) })
        compose.onNodeWithText("Steam Cloud has newer saves from another device", substring = true).assertDoesNotExist()

        // Cloud saves under two Steam ids: this account's are the ones offered, even if older.
        cloud.delete()
        File(cloudDir, "${SteamSession.steamId}/savegame.dat").apply { parentFile!!.mkdirs() }
            .apply { writeBytes(save(2, 2, 6)); setLastModified(System.currentTimeMillis() - 86_400_000) }
        File(cloudDir, "76561198000000002/savegame.dat").apply { parentFile!!.mkdirs() }.writeBytes(save(2, 1, 7))
        click("From Steam Cloud")
        until { shown("Use cloud saves") }
        compose.onNodeWithText("Steam Cloud: 2 saves", substring = true).assertExists()
    }

    @Test
    fun achievementsListLocalUnlocksAndSyncSendsThemRetryingAStaleCrc() {
        val local = File(Settings(app).dataDir, "steam_achievements.txt")
            .apply { parentFile!!.mkdirs(); writeText("GAME2_COMPLETE\n") }
        val stats = File(steam, "stats/${SteamAchievements.APP_ID}/alice.txt")
        signInDirectly()
        // The achievements page is a tab of the companion on the lower screen.
        addLowerScreen()
        AppState.lowerScreen = true
        compose.mainClock.autoAdvance = false
        compose.launchLauncher()
        compose.frames()
        fun tab(name: String) { compose.onNodeWithText(name).performClick(); compose.frames() }
        tab("Options")
        click("  Show the achievements tab")
        compose.frames()
        tab("Trophies")
        until { !SteamAchievements.loading }
        compose.frames()
        val onSteam = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(1_700_000_000_000))
        compose.onNodeWithText("Unlocked $onSteam").assertExists()
        compose.onNodeWithText("Game II finished").assertExists()
        compose.onNodeWithText("Unlocked here, not on Steam yet").assertExists()
        compose.onNodeWithText("Hidden achievement").assertExists()
        compose.onNodeWithText("2 / 3").assertExists()
        compose.onNodeWithText("1 unlocked here but not on Steam. Turn on Steam sync in Options to send them.").assertExists()

        // Sync on: the local unlock is sent to Steam.
        tab("Options")
        click("  Send unlocks to my Steam account")
        until { !SteamAchievements.loading }
        assertTrue(stats.readText().contains("unlock 1 1 "))
        tab("Trophies")
        until { !SteamAchievements.loading }
        compose.frames()
        compose.onNodeWithText("Unlocked here, not on Steam yet").assertDoesNotExist()

        // Steam's stats change between the app's read and its store: it reads them again and
        // retries once.
        val checks = AtomicInteger()
        StandIn.beforeStatsStore = { f -> if (checks.getAndIncrement() == 0) f.appendText("# changed\n") }
        local.appendText("HIDDEN_SECRET\n")
        tab("Options")
        tab("Trophies")
        until { !SteamAchievements.loading && stats.readText().contains("unlock 1 2 ") }
        compose.frames()
        assertEquals(2, checks.get())
        assertEquals("", SteamAchievements.status)
        compose.onNodeWithText("Hidden secret").assertExists()
        compose.onNodeWithText("3 / 3").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes like a device: a page that isn't an image gives no bitmap
    fun achievementIconIsDownloadedOnceThenReadFromTheCache() {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val body = AtomicReference("<html>Service unavailable</html>".toByteArray())
        val requests = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            requests.incrementAndGet()
            val bytes = body.get()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://localhost:${server.address.port}/game1.jpg"
            // A page that isn't an image gives no icon, and isn't kept.
            assertNull(AchievementIcons.load(app, url))
            body.set(png)
            assertEquals(8, AchievementIcons.load(app, url)!!.width)
            assertNotNull(AchievementIcons.load(app, url))
            assertEquals(2, requests.get())
        } finally {
            server.stop(0)
        }
    }
}
