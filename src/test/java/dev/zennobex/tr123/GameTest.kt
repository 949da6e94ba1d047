/*
 * Holds two helpers shared by the other test classes, followed by tests of the game window itself.
 * playGame does what a person does: it fakes an install, saves the game to start, launches the
 * launcher and taps PLAY. It then launches GameActivity from the exact intent the launcher
 * started. press sends a key down and up pair to the running activity, with the input source
 * chosen so that keyboard and gamepad paths can both be tested. The tests check engine values read
 * through NativeBridge, and the intents and process kills that Robolectric records.
 */
package dev.zennobex.tr123

import android.os.Process
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess

/** Starts the game the way a person does: the launcher's Play, then the game window it asks for. */
fun ComposeTestRule.playGame(startGame: Int = 2): ActivityScenario<GameActivity> {
    // The install must exist before the launcher opens, or PLAY stays disabled.
    fakeInstall()
    // Saved before the launcher starts, so the launcher passes this game on to the engine.
    Settings(app).startGame = startGame
    launchLauncher()
    onNodeWithText("PLAY").performClick()
    // Launching from the launcher's own intent keeps whatever extras it added, and waitForIdle
    // lets the first composition settle before the caller continues.
    return ActivityScenario.launch<GameActivity>(nextStarted()!!).also { waitForIdle() }
}

/**
 * onActivity runs the dispatch on the activity's thread.
 */
fun ActivityScenario<GameActivity>.press(code: Int, source: Int = InputDevice.SOURCE_KEYBOARD) = onActivity {
    // One timestamp serves as both down time and event time for the pair.
    val now = SystemClock.uptimeMillis()
    for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
        // The arguments are repeat 0, meta state 0, device id -1, scan code 0 and flags 0,
        // followed by the source, which decides whether the activity treats the key as keyboard or
        // gamepad input.
        it.dispatchKeyEvent(KeyEvent(now, now, action, code, 0, 0, -1, 0, 0, source))
    }
}

@RunWith(RobolectricTestRunner::class)
class GameTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Index 1 of levelStats advances while the level runs and stops while the game is paused.
     */
    private fun timer() = NativeBridge.levelStats()[1]

    @Before
    fun reset() {
        AppState.optionsOpen = false
        // Robolectric's killed-process list would otherwise still hold a kill from an earlier
        // test, making wasKilled pass without this test's own kill.
        ShadowProcess.clearKilledProcesses()
    }

    @Test
    fun playStartsTheEngineWithTheCommandLine() {
        compose.playGame(startGame = 2)
        // -2 puts the stand-in straight into game 2's level.
        assertEquals(2, NativeBridge.currentGame())
        assertEquals(1, NativeBridge.laraStatus()[1])
        assertEquals("YARD.TR2", NativeBridge.levelFile(2))
    }

    @Test
    fun keysMoveLaraAndTheLayoutSwapsTheFaceButtons() {
        val game = compose.playGame()
        // Index 2 of mapState is Lara's x; each right press moves it by 256, so a start of 1000
        // becomes 1768 after three presses.
        val x = NativeBridge.mapState()[2]
        repeat(3) { game.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(x + 3 * 256, NativeBridge.mapState()[2])

        // Walk next to the switch; XInput A works it.
        repeat(9) { game.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        // mapItems holds 7 values per item; this reads value 5 of item 1, the switch.
        fun switchState() = NativeBridge.mapItems()[1 * 7 + 5]
        val before = switchState()
        // With the Nintendo layout the A and B buttons are swapped, so A must leave the switch
        // alone and B must work it.
        AppState.inputLayout = InputLayout.NINTENDO
        game.press(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)
        assertEquals(before, switchState())
        game.press(KeyEvent.KEYCODE_BUTTON_B, InputDevice.SOURCE_GAMEPAD)
        assertNotEquals(before, switchState())
        // The switch toggles, so with the standard layout A flips it back to its first state.
        AppState.inputLayout = InputLayout.STANDARD
        game.press(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_GAMEPAD)
        assertEquals(before, switchState())
    }

    @Test
    fun menuButtonOpensTheOverlayThatPausesTheGame() {
        val game = compose.playGame()
        game.press(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Resume").assertExists()
        // Read while the overlay is open; after a real 200 ms wait it must not have moved.
        val paused = timer()
        Thread.sleep(200)
        assertEquals(paused, timer())
        compose.onNodeWithText("Resume").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Resume").assertDoesNotExist()
        Thread.sleep(200)
        // Once resumed, the same wait must advance the timer.
        assertTrue(timer() > paused)
    }

    @Test
    fun launchSettingChangedInGameAsksForARestart() {
        val game = compose.playGame()
        game.press(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Restart required").assertDoesNotExist()
        // Skipping the logos only takes effect at launch, so changing it in game brings up the
        // restart notice.
        compose.onNodeWithText("  Skip logos and legal screens").performScrollTo().performClick()
        compose.onNodeWithText("Restart required").performScrollTo().assertExists()
        compose.onNodeWithText("Restart game").performClick()
        // Restarting starts RestartActivity with this process's id and kills the process;
        // Robolectric records both.
        val restart = compose.nextStarted()!!
        assertEquals(RestartActivity::class.java.name, restart.component!!.className)
        // The default -1 makes a missing extra fail the comparison.
        assertEquals(Process.myPid(), restart.getIntExtra(RestartActivity.EXTRA_PID, -1))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun exitGameReturnsToTheLauncherWithoutAutoPlay() {
        val game = compose.playGame()
        game.press(KeyEvent.KEYCODE_MENU)
        compose.onNodeWithText("Exit game").performClick()
        val launcher = compose.nextStarted()!!
        assertEquals(LauncherActivity::class.java.name, launcher.component!!.className)
        // noauto keeps the launcher from starting the game again by itself.
        assertTrue(launcher.getBooleanExtra("noauto", false))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // The game has ended: the launcher's start opens the lower screen again.
        assertFalse(AppState.inGame)
    }
}
