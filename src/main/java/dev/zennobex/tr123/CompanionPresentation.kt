/*
 * Shows a tabbed companion interface on a second display through an Android Presentation, whose
 * Compose content borrows the hosting activity's lifecycle and saved-state owners.
 * CompanionPresentation builds the ComposeView and switches window focus on or off from
 * AppState.inGame. CompanionScreen picks the tab list, starts background loops for inventory, map,
 * theme and HUD state, and sends the selected tab to one panel inside a bronze frame. The selected
 * tab and AppState.optionsOpen stay in step both ways: choosing Options sets the flag, and a
 * change to the flag moves the tab.
 */
package dev.zennobex.tr123

import android.app.Activity
import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import dev.zennobex.tr123.ui.AchievementsPanel
import dev.zennobex.tr123.ui.BronzePanel
import dev.zennobex.tr123.ui.Classic
import dev.zennobex.tr123.ui.ClassicTheme
import dev.zennobex.tr123.ui.Feedback
import dev.zennobex.tr123.ui.GameBackdrop
import dev.zennobex.tr123.ui.GameText
import dev.zennobex.tr123.ui.HudStrip
import dev.zennobex.tr123.ui.InventoryPanel
import dev.zennobex.tr123.ui.InventoryState
import dev.zennobex.tr123.ui.MapPanel
import dev.zennobex.tr123.ui.MapState
import dev.zennobex.tr123.ui.OptionsPanel
import dev.zennobex.tr123.ui.SavesPanel
import dev.zennobex.tr123.ui.StatsPanel
import dev.zennobex.tr123.ui.ThemeState
import kotlinx.coroutines.delay

/** The companion on the lower screen: [CompanionScreen] on [display], living as long as [activity]. */
class CompanionPresentation(private val activity: ComponentActivity, display: Display) :
    Presentation(activity, display) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ComposeView(context).apply {
            setContent { ClassicTheme { CompanionScreen(activity, this@CompanionPresentation) } }
        })
        // The dialog's window has no lifecycle of its own: Compose takes the activity's.
        window!!.decorView.setViewTreeLifecycleOwner(activity)
        window!!.decorView.setViewTreeSavedStateRegistryOwner(activity)
        // Sets the focus flag once the window exists, so it matches AppState.inGame before any
        // input arrives. Later changes come from the effect keyed on inGame in CompanionScreen.
        updateFocusable()
    }

    /** In game the upper screen keeps the controller, so the companion takes no key focus. */
    fun updateFocusable() {
        if (AppState.inGame) window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        else window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }
}

@Composable
fun CompanionScreen(activity: Activity, presentation: CompanionPresentation) {
    // The number of tabs also picks the sizing below: six tabs (with Trophies) get tighter padding
    // and smaller labels than five.
    val tabs = if (AppState.achievementsTab)
        listOf("Inventory", "Map", "Saves", "Stats", "Trophies", "Options")
    else listOf("Inventory", "Map", "Saves", "Stats", "Options")
    // The tab is kept as its display name, so the strings here must match the list above and the
    // cases in the when below.
    var tab by remember { mutableStateOf("Inventory") }
    // If Trophies is hidden while it is selected, the selection falls back to Inventory, so the
    // chosen tab is always one shown in the row.
    LaunchedEffect(AppState.achievementsTab) {
        if (!AppState.achievementsTab && tab == "Trophies") tab = "Inventory"
    }
    // Runs on first composition and on every change to optionsOpen. Opening always jumps to
    // Options. Closing only moves away from Options, so any other selected tab stays as it is.
    LaunchedEffect(AppState.optionsOpen) {
        if (!AppState.optionsOpen && tab == "Options") tab = "Inventory"
        if (AppState.optionsOpen) tab = "Options"
    }
    // Keyed on Unit, so each loop starts once and is cancelled when this content leaves
    // composition.
    LaunchedEffect(Unit) { InventoryState.poll() }
    LaunchedEffect(Unit) { MapState.poll() }
    LaunchedEffect(Unit) { MapState.renderLoop() }
    // Reapplies the window focus flag each time inGame flips, for example when a game starts and
    // the upper screen needs the controller.
    LaunchedEffect(AppState.inGame) { presentation.updateFocusable() }
    // Keep the theme and the in-game HUD in sync with the running game.
    LaunchedEffect(Unit) {
        // Polls every 500 ms and only stops when the coroutine is cancelled during delay. When no
        // game is running, runningGame is set to 0.
        while (true) {
            ThemeState.runningGame = if (AppState.inGame) NativeBridge.currentGame() else 0
            if (AppState.inGame) NativeBridge.setGameHudHidden(AppState.hideGameHud)
            delay(500)
        }
    }
    Box(Modifier.fillMaxSize()) {
        GameBackdrop()
        Column(
            Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            HudStrip()
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                tabs.forEach { s ->
                    val selected = s == tab
                    Column(
                        Modifier
                            .clickable {
                                if (tab != s) Feedback.tick()
                                tab = s
                                // Picking any tab other than Options clears optionsOpen. The
                                // effect above then leaves the selection alone, because the tab is
                                // no longer "Options".
                                AppState.optionsOpen = s == "Options"
                            }
                            .padding(horizontal = if (tabs.size > 5) 3.dp else 6.dp, vertical = 4.dp)
                            .alpha(if (selected) 1f else 0.45f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // With six tabs, labels are 13 dp / 13 sp instead of 16 dp / 15 sp, so the
                        // wider row still fits.
                        GameText(s, height = if (tabs.size > 5) 13.dp else 16.dp, fallback = Classic.heading.copy(fontSize = if (tabs.size > 5) 13.sp else 15.sp))
                        Box(
                            Modifier.padding(top = 3.dp).width(30.dp).height(2.dp)
                                .background(if (selected) Classic.torch else Color.Transparent)
                        )
                    }
                }
            }
            // weight(1f) gives the panel all the height left below the HUD strip and the tab row.
            BronzePanel(Modifier.fillMaxWidth().weight(1f)) {
                // The map stays outside verticalScroll, because a scroll container measures its
                // child with unbounded height and fillMaxSize would have nothing to fill.
                if (tab == "Map") {
                    MapPanel(Modifier.fillMaxSize())
                } else {
                    Box(Modifier.verticalScroll(rememberScrollState())) {
                        when (tab) {
                            "Inventory" -> InventoryPanel()
                            "Saves" -> SavesPanel()
                            "Stats" -> StatsPanel()
                            "Options" -> OptionsPanel(activity)
                            "Trophies" -> AchievementsPanel()
                            else -> GameText("Coming soon", 16.dp, Classic.body)
                        }
                    }
                }
            }
        }
    }
}
