/*
 * Hosts the launcher: onCreate initializes SteamSession before super.onCreate, then AppState and
 * an update check, sets the Compose screen, and may start the game at once. onStart, onStop and
 * onResume open or close the companion and clear AppState.inGame around those transitions.
 * LauncherScreen draws from AppState (status, busy, progress, lowerScreen) and Updater.release, so
 * it redraws as those values change. BigButton and ClassicButton share the bronze cut-corner look
 * used for its actions.
 */
package dev.zennobex.tr123

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zennobex.tr123.steam.SteamSession
import dev.zennobex.tr123.ui.BronzePanel
import dev.zennobex.tr123.ui.Classic
import dev.zennobex.tr123.ui.ClassicTheme
import dev.zennobex.tr123.ui.GameFonts
import dev.zennobex.tr123.ui.GameText
import dev.zennobex.tr123.ui.OptionsPanel
import dev.zennobex.tr123.ui.stoneBackground
import dev.zennobex.tr123.update.Updater

class LauncherActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        SteamSession.init(this)
        super.onCreate(savedInstanceState)
        AppState.init(this)
        Updater.checkIfDue(this)
        setContent { ClassicTheme { LauncherScreen() } }

        val settings = Settings(this)
        // Defaults to false when the extra is absent.
        val auto = intent.getBooleanExtra("auto", false)
        // Auto-play: forced by the "auto" extra, or by skipLauncher — but
        // only on a cold start, and not when the "noauto" extra is set.
        val cold = savedInstanceState == null
        val doAuto = auto ||
            (settings.skipLauncher && cold && !intent.getBooleanExtra("noauto", false))
        // Even a forced auto start needs installLooksValid to pass; otherwise only the launcher
        // screen stays up.
        if (doAuto && settings.installLooksValid()) {
            AppState.play(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs before onResume, so on returning from the game inGame is still true here
        // and the companion is not reopened on that return; onResume clears the flag afterwards.
        if (!AppState.inGame) AppState.openCompanion(this)
    }

    override fun onStop() {
        // The companion is closed before super.onStop runs.
        AppState.closeCompanion(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        AppState.inGame = false
    }

    @Composable
    private fun LauncherScreen() {
        // Remembered once per composition. installLooksValid is read again whenever the game
        // folder is set (GameFonts.installDir), here or in the options on the lower screen.
        val settings = remember { Settings(this) }
        // The installDir value itself is discarded; only installLooksValid's result is kept.
        val installValid = GameFonts.installDir.let { settings.installLooksValid() }
        // With lowerScreen false the display lookup is skipped; otherwise its result from the
        // first composition is remembered, so a display attached or removed later does not change
        // laidOut.
        val laidOut = AppState.lowerScreen &&
            remember { AppState.secondDisplay(this) != null }
        var showOptions by remember { mutableStateOf(false) }

        Box(
            Modifier.fillMaxSize().stoneBackground(),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GameText(
                        "Thor Raider", 40.dp, Classic.title.copy(fontSize = 44.sp),
                    )
                    GameText(
                        "Remastered I  II  III", 18.dp, Classic.heading,
                    )
                    // A missing install outranks any AppState.status text; with laidOut true the
                    // hint ends in " on the lower screen." and otherwise just ".", and "Game files
                    // found." shows only when status is empty.
                    val status = when {
                        !installValid ->
                            "Choose your game folder in the options${
                                if (laidOut) " on the lower screen." else "."
                            }"
                        AppState.status.isNotEmpty() -> AppState.status
                        else -> "Game files found."
                    }
                    Text(status, style = Classic.body)
                    if (AppState.busy) {
                        // Drawn only while busy; the lambda reads AppState.progress each time the
                        // bar draws.
                        LinearProgressIndicator(
                            progress = { AppState.progress },
                            modifier = Modifier.fillMaxWidth(),
                            color = Classic.torch,
                        )
                    }
                    if (laidOut) {
                        Text("Options are on the lower screen.", style = Classic.small)
                    }
                    // Update notice: shown whenever Updater knows of a newer release.
                    val rel = Updater.release
                    // The notice needs both a known release and Updater.newer agreeing it is above
                    // the installed version; with no release nothing is shown.
                    if (rel != null &&
                        Updater.newer(rel.version, Updater.installedVersion(this@LauncherActivity))
                    ) {
                        Text(
                            "Version ${rel.version} is available: " +
                                "Options → App updates.",
                            style = Classic.small.copy(color = Classic.torch),
                        )
                    }
                }
                Column(
                    Modifier.width(300.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Play and Prepare share one rule: disabled while AppState is busy or the
                    // install is not valid, so neither can start while the other runs.
                    BigButton(
                        "Play", enabled = !AppState.busy && installValid,
                    ) { AppState.play(this@LauncherActivity) }
                    BigButton(
                        "Prepare", enabled = !AppState.busy && installValid,
                    ) { AppState.prepare(this@LauncherActivity) }
                    // This toggle is the only place showOptions becomes true, so when laidOut the
                    // overlay panel cannot open from this screen.
                    if (!laidOut) {
                        BigButton("Options", enabled = true) { showOptions = !showOptions }
                    }
                }
            }

            if (showOptions) {
                // Declared after the Row inside the same Box, so it is drawn over the buttons,
                // centered, and scrolls when the options run taller than the screen.
                BronzePanel(Modifier.fillMaxHeight().padding(16.dp)) {
                    // The Close button sits inside the scrolling column, below the options.
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        OptionsPanel(this@LauncherActivity)
                        ClassicButton("Close") { showOptions = false }
                    }
                }
            }
        }
    }
}

/**
 * A full-width, 72 dp tall bronze button; the label is shown uppercased in the heading style at 24
 * sp.
 */
@Composable
fun BigButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        enabled = enabled,
        shape = CutCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Classic.bronze, contentColor = Classic.stoneDark),
    ) { Text(label.uppercase(), style = Classic.heading.copy(color = Classic.stoneDark, fontSize = 24.sp)) }
}

/**
 * The smaller variant: wraps its content, uses the body text style and a 6 dp cut, and is enabled
 * unless told otherwise.
 */
@Composable
fun ClassicButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CutCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Classic.bronze, contentColor = Classic.stoneDark),
    ) { Text(label.uppercase(), style = Classic.body.copy(color = Classic.stoneDark)) }
}
