/*
 * Tests the companion's Saves tab and the import and export of the save file through the
 * launcher's options. savesInGame starts game 1 with the lower screen added and the Compose clock
 * stopped, then opens the Saves tab. Every tap therefore advances frames, and values the UI picks
 * up later are awaited. The picker steps are answered by handing Robolectric's recorded result
 * request a chosen file. saveData builds files of the size the save code expects, with chosen
 * slots marked as used.
 */
package dev.zennobex.tr123

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SavesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use builds the path from the current settings.
     */
    private val saveFile get() = SaveFiles.file(Settings(app))

    @Before
    fun reset() {
        // Reset so the Saves tab sees no game until one is started.
        AppState.optionsOpen = false
        AppState.inGame = false
    }

    /** The game in a level of game 1, its Saves tab open on the lower screen. */
    private fun savesInGame(): ActivityScenario<GameActivity> {
        addLowerScreen()
        compose.mainClock.autoAdvance = false
        // The tab row is tapped without scrolling.
        return compose.playGame(startGame = 1).also { tap("Saves", scroll = false) }
    }

    private fun tap(text: String, scroll: Boolean = true) {
        // Labels such as Save and Load repeat once per slot; the first match belongs to slot 0.
        compose.onAllNodesWithText(text)[0].apply { if (scroll) performScrollTo() }.performClick()
        compose.frames()
    }

    /**
     * saveSlots(1) gives one '|'-separated string per slot for game 1, and field 2 is read as a
     * number; for example, "a|b|2" gives 2.
     */
    private fun slotNumber(slot: Int) = NativeBridge.saveSlots(1)[slot].split('|')[2].toInt()

    @Test
    fun slotsSaveOverwriteAndLoadWithAConfirmAlsoFromTheTitle() {
        val game = savesInGame()
        // All 16 slots are empty before the first save.
        compose.waitFor { compose.onAllNodesWithText("Empty slot").fetchSemanticsNodes().size == 16 }
        tap("Save")
        // The save is done once the level's name appears in a slot.
        compose.waitFor { compose.onAllNodesWithText("Stand-in Halls").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(SaveFiles.describe(saveFile).startsWith("1 saves"))
        // Lara's position at save time, which a load must restore exactly.
        val saved = NativeBridge.mapState()

        // A used slot asks first; Cancel leaves it as it was.
        tap("Save")
        compose.onNodeWithText("Overwrite this save?").assertExists()
        tap("Cancel")
        // Cancel keeps the slot's number at 1, and confirming the overwrite raises it to 2.
        assertEquals(1, slotNumber(0))
        tap("Save")
        tap("Yes, overwrite")
        assertEquals(2, slotNumber(0))

        // Moving right changes the position, so the load below has something to undo.
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(NativeBridge.mapState()[2] != saved[2])
        tap("Load")
        compose.onNodeWithText("Load this save? Progress since your last save is lost.").assertExists()
        tap("Yes, load")
        // Loading restores every value of mapState as saved.
        assertArrayEquals(saved, NativeBridge.mapState())

        // Back to the stand-in's title screen, as after quitting the level.
        val s = Settings(app)
        // Restarting the engine with these arguments brings up the title screen, where the tab
        // asks for a save to load.
        NativeBridge.startGame(s.installDir, s.dataDir, s.cacheDir, 0, "", 60)
        compose.waitFor { compose.onAllNodesWithText("Choose a save to load.").fetchSemanticsNodes().isNotEmpty() }
        tap("Load")
        tap("Yes, load")
        // Loading from the title puts game 1 back in its level.
        assertEquals(1, NativeBridge.laraStatus()[1])
        assertEquals("HALLS.PHD", NativeBridge.levelFile(1))
    }

    @Test
    fun notInAGameTheTabSaysSo() {
        addLowerScreen()
        compose.mainClock.autoAdvance = false
        // Only the launcher runs, with no game started.
        compose.launchLauncher()
        compose.frames()
        tap("Saves", scroll = false)
        compose.onNodeWithText("Not in a game").assertExists()
    }

    /** Answers the document picker the Save file section opened. */
    private fun ActivityScenario<LauncherActivity>.pick(file: File) = onActivity {
        // The launcher's picker request is taken from Robolectric and answered with OK and the
        // file's URI.
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * The size is HEADER plus slots times SLOT, and the first byte of each of the first used slots
     * is 1; with used 2 and slots 2, the bytes at HEADER and HEADER + SLOT are set.
     */
    private fun saveData(used: Int, slots: Int = 2) = ByteArray(SaveFiles.HEADER + slots * SaveFiles.SLOT).also {
        for (i in 0 until used) it[SaveFiles.HEADER + i * SaveFiles.SLOT] = 1
    }

    @Test
    fun saveFileImportAndExportThroughTheDocumentPicker() {
        // The current save file has two used slots, so the backup can be told apart from the
        // import.
        saveFile.apply { parentFile!!.mkdirs() }.writeBytes(saveData(used = 2))
        val launcher = compose.launchLauncher()
        compose.onNodeWithText("OPTIONS").performClick()
        val good = File(app.cacheDir, "good.dat").apply { writeBytes(saveData(used = 1)) }
        compose.onNodeWithText("Import file").performScrollTo().performClick()
        launcher.pick(good)
        compose.onNodeWithText("Imported 1 saves (old file backed up)").assertExists()
        assertArrayEquals(good.readBytes(), saveFile.readBytes())
        // Exactly one backup is named savegame.dat.bak-…, and it holds the two-slot file that was
        // replaced.
        val backup = saveFile.parentFile!!.listFiles()!!.single { it.name.startsWith("savegame.dat.bak-") }
        assertEquals(2, SaveFiles.usedSlots(backup.readBytes()))

        // Five bytes past a whole slot is not a size the import accepts.
        val bad = File(app.cacheDir, "bad.dat").apply { writeBytes(ByteArray(SaveFiles.HEADER + SaveFiles.SLOT + 5)) }
        compose.onNodeWithText("Import file").performScrollTo().performClick()
        launcher.pick(bad)
        compose.onNodeWithText("save file (unexpected size)", substring = true).assertExists()
        // A rejected import leaves the save file as it was.
        assertArrayEquals(good.readBytes(), saveFile.readBytes())

        val out = File(app.cacheDir, "exported.dat")
        compose.onNodeWithText("Export file").performScrollTo().performClick()
        launcher.pick(out)
        // The export writes the current save file's bytes unchanged.
        compose.onNodeWithText("Exported 1 saves").assertExists()
        assertArrayEquals(saveFile.readBytes(), out.readBytes())
    }
}
