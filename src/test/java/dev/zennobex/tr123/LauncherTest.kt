/*
 * Covers the launcher screen: the status line, PREPARE and PLAY, when auto-play starts the game,
 * the options and the switch that moves the options to the lower screen. Each test resets the
 * status, prepared and in-game flags, then usually fakes an install and opens the launcher. Work
 * that runs in the background, like preparing, is awaited with waitUntil and a ten-second limit.
 * Intents the launcher starts are taken with nextStarted and checked by their component, action or
 * extras. Settings are read back with a new Settings(app) each time, so the checks see what was
 * saved, not a copy kept in the screen.
 */
package dev.zennobex.tr123

import android.content.Context
import android.os.VibratorManager
import android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import dev.zennobex.tr123.ui.Classic
import dev.zennobex.tr123.ui.Feedback
import dev.zennobex.tr123.ui.ThemeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun reset() {
        // These flags outlive a test, and the status line and PLAY button are drawn from them, so
        // every test starts from an empty status with nothing prepared and no game running.
        AppState.status = ""
        AppState.prepared = false
        AppState.inGame = false
    }

    @Test
    fun statusLinesFollowTheInstallAndPrepare() {
        // fakeInstall returns the folder holding the game files, which is used as the folder typed
        // into the options later.
        val install = fakeInstall()
        // Points the settings at a folder with no game files, so the launcher asks for a folder
        // and keeps PLAY disabled.
        Settings(app).installDir = File(app.filesDir, "elsewhere").absolutePath
        compose.launchLauncher()
        compose.onNodeWithText("Choose your game folder in the options.").assertExists()
        compose.onNodeWithText("PLAY").assertIsNotEnabled()
        // A folder typed into the options: the screen behind follows at once.
        compose.onNodeWithText("OPTIONS").performClick()
        // Typing the real install path is enough; the status and PLAY update without closing the
        // options.
        compose.onNodeWithText("Game folder").performTextReplacement(install.absolutePath)
        compose.onNodeWithText("Game files found.").assertExists()
        compose.onNodeWithText("PLAY").assertIsEnabled()
        compose.onNodeWithText("CLOSE").performScrollTo().performClick()
        // A cache folder that can't be made: the engine's error text becomes the status.
        File(Settings(app).cacheDir).writeText("not a folder")
        compose.onNodeWithText("PREPARE").performClick()
        // Preparing runs in the background; the wait ends once it is no longer busy and has set
        // some status.
        compose.waitUntil(10_000) { !AppState.busy && AppState.status.isNotEmpty() }
        assertFalse(AppState.prepared)
        // Whatever error text the engine gave is what the status line shows.
        compose.onNodeWithText(AppState.status).assertExists()
    }

    @Test
    fun prepareTranslatesEveryModuleWithProgress() {
        fakeInstall()
        compose.launchLauncher()
        compose.onNodeWithText("PREPARE").performClick()
        compose.waitUntil(10_000) { AppState.prepared }
        // Progress ends at exactly 1 when preparing succeeds.
        assertEquals(1f, AppState.progress)
        compose.onNodeWithText("Game files prepared.").assertExists()
        // Each module is written to the cache, which gives four files for this install.
        assertEquals(4, File(Settings(app).cacheDir).listFiles()!!.size)
    }

    @Test
    fun playPreparesThenStartsTheGameOnTheUpperScreen() {
        fakeInstall()
        Settings(app).startGame = 2
        compose.launchLauncher()
        // PLAY without a prior PREPARE prepares first and then starts the game.
        compose.onNodeWithText("PLAY").performClick()
        val game = compose.nextStarted()!!
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertTrue(AppState.prepared && AppState.inGame)
        // launchKey is the restartKey of the values the game was started with: startGame 2, the
        // SYSTEM driver mode and the install folder.
        assertEquals(AppState.restartKey(true, 2, DriverMode.SYSTEM, Settings(app).installDir), AppState.launchKey)
    }

    @Test
    fun autoPlayOnlyWhenAskedAndInstalled() {
        // Without an install nothing starts, even when asked.
        compose.launchLauncher("auto" to true).close()
        // A timeout of 1000 ms returns null if nothing is started in that time.
        assertNull(compose.nextStarted(1_000))
        fakeInstall()
        compose.launchLauncher("auto" to true).close()
        assertEquals(GameActivity::class.java.name, compose.nextStarted()!!.component!!.className)
        // With skipLauncher on, a plain launch plays by itself, while the noauto extra still
        // prevents it.
        Settings(app).skipLauncher = true
        compose.launchLauncher("noauto" to true).close()
        assertNull(compose.nextStarted(1_000))
        compose.launchLauncher().close()
        assertEquals(GameActivity::class.java.name, compose.nextStarted()!!.component!!.className)
    }

    @Test
    fun optionsReachSettingsAndTheLiveState() {
        compose.launchLauncher()
        compose.onNodeWithText("OPTIONS").performClick()
        // Theme III: saved, and the palette of game 3 shows everywhere.
        compose.onAllNodesWithText("III")[0].performClick()
        assertEquals(3, Settings(app).theme)
        assertEquals(3, ThemeState.activeGame)
        // Classic.torch takes game 3's colour as soon as the theme changes.
        assertEquals(Color(0xFFFF9A3C), Classic.torch)

        // Robolectric's shadow of the default vibrator shows whether and for how long it ran.
        val vibrator = shadowOf((app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
        // Vibration starts on, so this click turns it off, and the following tick must not
        // vibrate.
        compose.onNodeWithText("  Vibration").performScrollTo().performClick()
        assertFalse(Settings(app).feedbackVibration)
        Feedback.tick()
        assertFalse(vibrator.isVibrating)
        compose.onNodeWithText("  Vibration").performClick()
        assertTrue(Settings(app).feedbackVibration)
        // Turning it back on makes the click's own 12 ms vibration.
        assertEquals(12L, vibrator.milliseconds)

        compose.onNodeWithText("  Skip the launcher").performScrollTo().performClick()
        assertTrue(Settings(app).skipLauncher)
        // Folder access opens the system page for all-files access for this package.
        compose.onNodeWithText("ALLOW FOLDER ACCESS").performScrollTo().performClick()
        val access = compose.nextStarted()!!
        assertEquals(ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, access.action)
        assertEquals("package:dev.zennobex.tr123", access.dataString)
    }

    @Test
    fun lowerScreenSwitchOpensAndClosesTheCompanion() {
        // The lower screen must exist before the launcher starts, so the companion can be shown on
        // it at once.
        addLowerScreen()
        compose.mainClock.autoAdvance = false
        compose.launchLauncher()
        compose.frames()
        compose.onNodeWithText("Options are on the lower screen.").assertExists()
        // The companion is the latest dialog Robolectric saw, and it is showing.
        val companion = ShadowDialog.getLatestDialog()
        assertTrue(companion is CompanionPresentation && companion.isShowing)
        // This "Options" is the companion's tab, not the launcher's upper-case OPTIONS button.
        compose.onNodeWithText("Options").performClick()
        compose.frames()
        compose.onNodeWithText("  Use the lower screen").performScrollTo().performClick()
        compose.frames()
        assertFalse(Settings(app).lowerScreen)
        // Turning off the lower screen both saves the setting and dismisses the companion.
        assertFalse(companion.isShowing)
        // Without the lower screen the launcher has its own Options.
        compose.onNodeWithText("OPTIONS").performClick()
        compose.frames()
        compose.onNodeWithText("  Use the lower screen").performScrollTo().performClick()
        compose.frames()
        // Turning it on from the launcher's own options shows a new companion on the lower screen.
        assertTrue(AppState.lowerScreen)
        assertTrue(ShadowDialog.getLatestDialog() is CompanionPresentation && ShadowDialog.getLatestDialog().isShowing)
    }
}
