/*
 * Robolectric tests that drive the companion on the lower screen while the game activity runs.
 * They tap its tabs and check both the Compose tree and the values the engine reports through
 * NativeBridge. Setup resets the shared flags, adds the lower screen, turns off the Compose
 * clock's automatic advance and starts the game through the launcher. It then blocks until the
 * inventory and status have been read once. Because the clock no longer moves on its own, every
 * tap is followed by frames(), and values the UI picks up later are awaited with waitFor rather
 * than asserted at once.
 */
package dev.zennobex.tr123

import android.view.KeyEvent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import dev.zennobex.tr123.ui.InventoryState
import dev.zennobex.tr123.ui.MapState
import dev.zennobex.tr123.ui.Models
import dev.zennobex.tr123.ui.ThemeState
import dev.zennobex.tr123.ui.modelKey
import dev.zennobex.tr123.ui.StatusState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lower screen while the game runs. */
@RunWith(RobolectricTestRunner::class)
class CompanionTest {
    /**
     * An empty rule launches no activity itself; playGame starts the launcher and the game through
     * ActivityScenario, and the rule only finds their compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Kept so the tests can send hardware key presses, such as the menu key, to the game window.
     */
    private lateinit var game: ActivityScenario<GameActivity>

    @Before
    fun start() {
        // These flags are set outside any single screen, so they are reset before anything is
        // composed; a value left by an earlier test would change which tabs and theme appear.
        AppState.optionsOpen = false
        ThemeState.choice = 0
        addLowerScreen()
        // With automatic advance off, the UI moves only when the test advances the clock, so this
        // must be set before the game starts composing.
        compose.mainClock.autoAdvance = false
        game = compose.playGame()
        // The inventory is read once the level has settled.
        compose.waitFor { InventoryState.items.isNotEmpty() && StatusState.status != null }
    }

    /**
     * Scrolling first is needed for entries lower in the options list; the click is then followed
     * by frames so the next assertion sees the recomposed screen.
     */
    private fun tap(text: String, scroll: Boolean = false) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.frames()
    }

    @Test
    fun tabsFollowTheOptionsAndTheTrophiesSwitch() {
        // The Trophies tab exists only once the achievements switch is turned on.
        compose.onNodeWithText("Trophies").assertDoesNotExist()
        // The menu button opens the options on the lower screen, not over the game.
        game.press(KeyEvent.KEYCODE_MENU)
        compose.frames()
        // Exactly one Resume shows that the options appear once, on the lower screen, and not also
        // as an overlay on the game.
        assertEquals(1, compose.onAllNodesWithText("Resume").fetchSemanticsNodes().size)
        // The two leading spaces are part of the switch label as it is matched.
        tap("  Show the achievements tab", scroll = true)
        tap("Trophies")
        compose.onNodeWithText("Resume").assertDoesNotExist()
        // Choosing a tab closes the options, which clears this flag.
        assertTrue(!AppState.optionsOpen)
        tap("Stats")
        val stats = NativeBridge.levelStats()
        compose.onNodeWithText("Distance travelled").assertExists()
        // The shown distance is index 4 of levelStats divided by 419 with an "m" appended, so the
        // label is rebuilt from the same engine value.
        compose.onNodeWithText("${stats[4] / 419}m").assertExists()
    }

    @Test
    fun hudStripShowsTheEngineStatusAndAMedikitHeals() {
        // The HUD strip reads health from index 2 of laraStatus.
        assertEquals(NativeBridge.laraStatus()[2], StatusState.status!!.health)
        // Medikits are the clickable nodes whose text is their count "1"; two such nodes are
        // expected here.
        val medikits = compose.onAllNodes(hasClickAction() and hasText("1"))
        assertEquals(2, medikits.fetchSemanticsNodes().size)
        val before = NativeBridge.laraStatus()[2]
        medikits[0].performClick()
        // Using the first one must raise health above the value read just before.
        assertTrue(NativeBridge.laraStatus()[2] > before)
        // The inventory updates after the engine does, so the test waits until no item with base
        // MEDI is left.
        compose.waitFor { InventoryState.items.none { it.base == "MEDI" } }
    }

    @Test
    fun inventoryListsByCategoryAndItsActionsReachTheGame() {
        // Theme I while game II runs: the inventory keeps game II's rules (its M16 is a gun).
        ThemeState.choice = 1
        // Selecting M16 opens its category and shows its actions; Equip marks it as a weapon under
        // game II's rules.
        tap("M16")
        compose.onNodeWithText("Equip").assertExists()
        compose.onNodeWithText("Pistols").assertExists()
        compose.onNodeWithText("M16 Clips").assertExists()
        compose.onNodeWithText("Flares").assertDoesNotExist()
        tap("Pistols")
        // Pistols show unlimited ammunition as "Ammo ∞".
        compose.onNodeWithText("Ammo ∞").assertExists()
        tap("Draw")
        // Draw changes index 15 of laraStatus to 4 at once, while the HUD status only follows on a
        // later read, hence the waitFor.
        assertEquals(4, NativeBridge.laraStatus()[15])
        compose.waitFor { StatusState.status!!.gunStatus == 4 }
        tap("Holster")
        // Holster sets the same value back to 0.
        assertEquals(0, NativeBridge.laraStatus()[15])
        tap("Other")
        compose.onNodeWithText("Flares").assertExists()
        tap("Key items")
        tap("Key 1")
        // Using Key 1 must change the door, which is item 0 of mapItems; its value 5 becomes 1.
        tap("Use")
        // The key opens the level's door.
        assertEquals(1, NativeBridge.mapItems()[5])
    }

    @Test
    fun classicAndLevelMatchedItemModelsLoad() {
        // The first medikit in the inventory provides the object id and model for the model key.
        val medikit = InventoryState.items.first { it.isMedi }
        // The same medikit is loaded once with the classic models and once with the level-matched
        // ones.
        for (classic in listOf(true, false)) {
            ThemeState.classic = classic
            // modelKey for game 2 must not be null for a medikit; the !! fails the test if it is.
            val key = modelKey(2, medikit.objectId, medikit.model)!!
            // Models load in the background, so the test waits until a handle exists or the load
            // is marked failed.
            compose.waitFor { Models.handle(key) != null || Models.failed(key) }
            // The key is the assertion message, so a failure names the model that did not load.
            assertFalse(key, Models.failed(key))
        }
    }

    @Test
    fun mapDrawsAroundLaraWithZoomAndFloorButtons() {
        tap("Map")
        // The map draws only after Lara's position and the map image are both available.
        compose.waitFor { MapState.lara != null && MapState.image != null }
        compose.onNodeWithText("Not in a level").assertDoesNotExist()
        compose.onNodeWithText("Door").assertExists()
        // The corner buttons: up, down, plus, minus, follow.
        val clickable = compose.onAllNodes(hasClickAction())
        // The five corner buttons are taken as the last five clickable nodes in tree order, so
        // first is the index of the up button.
        val first = clickable.fetchSemanticsNodes().size - 5
        fun press(i: Int) {
            clickable[first + i].performClick()
            compose.frames()
        }
        press(2)
        // One press of plus brings the zoom to 1.4.
        assertEquals(1.4f, MapState.zoom, 0.001f)
        press(0)
        // Up moves the shown floor by -2048 from Lara's own.
        assertEquals(-2048, MapState.floorOffset)
        // The redrawn image's ly equals Lara's index 3 plus the offset; for example, a value of 0
        // gives -2048.
        compose.waitFor { MapState.image!!.ly == MapState.lara!![3] - 2048 }
        // Follow resets the floor offset to 0 and turns following back on.
        press(4)
        assertEquals(0, MapState.floorOffset)
        assertTrue(MapState.follow)
    }
}
