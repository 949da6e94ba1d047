/*
 * Builds the options screen in Compose, from small reusable controls (a focus ring, section
 * titles, radio-style choice rows and switch rows) up to the full panel and its app-update
 * section. OptionsPanel loads each persisted value from one remembered Settings object into its
 * own remembered state. Each change handler writes the local state first, then Settings, then any
 * live global such as AppState, ThemeState, SteamAchievements, Feedback or GameFonts, so the
 * screen, storage and the running app stay in step. A few switches read AppState directly instead
 * of a local copy. While a game is running, a key built from the startup choices is compared with
 * the launch key to offer a restart. UpdateSection renders whatever Updater.phase and
 * Updater.release currently hold and starts checks and installs through Updater.
 */
package dev.zennobex.tr123.ui

import android.app.Activity
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.ClassicButton
import dev.zennobex.tr123.FrameRate
import dev.zennobex.tr123.InputLayout
import dev.zennobex.tr123.Settings
import dev.zennobex.tr123.steam.SteamAchievements
import dev.zennobex.tr123.update.Updater

/**
 * Focus-visible frame: a torch-colored ring when the control has focus,
 * transparent otherwise.
 */
@Composable
fun Modifier.focusFrame(): Modifier {
    // Each control that uses this modifier remembers its own flag. hasFocus is true when this node
    // or any child inside it holds focus, so a row lights up when its focused content does.
    var focused by remember { mutableStateOf(false) }
    return this
        .onFocusChanged { focused = it.hasFocus }
        .border(2.dp, if (focused) Classic.torch else Color.Transparent, RoundedCornerShape(6.dp))
}

@Composable
fun SectionTitle(text: String) {
    // Every section heading has the same fixed height and a 6dp top gap, which keeps the spacing
    // between sections even.
    GameText(
        text,
        height = 18.dp,
        fallback = Classic.heading,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
fun <T> ChoiceRow(
    options: List<Pair<T, String>>,
    selected: T,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    // FlowRow wraps options onto a new line when the panel is too narrow for all of them.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection is checked with ==, so T needs value equality (Ints and enum entries both
        // work). If two options share a value, both show as selected.
        options.forEach { (value, label) ->
            // The row is the click target (and the focus target); the radio
            // inside is purely visual.
            Row(
                modifier = Modifier
                    .focusFrame()
                    .clickable(enabled = enabled) { onSelect(value) }
                    .padding(end = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // With onClick null the radio takes no input of its own. Clicks and focus stay on
                // the surrounding row, and the disabled look follows enabled.
                RadioButton(
                    selected = selected == value,
                    onClick = null,
                    enabled = enabled,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Classic.torch,
                        unselectedColor = Classic.muted,
                    ),
                )
                Text(label, style = Classic.body)
            }
        }
    }
}

/**
 * A switch row: [checked] is the state callers pass (and persist) and the
 * thumb follows it every composition. Input goes through the row's
 * [clickable] only; the Switch itself just shows the state.
 */
@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The handler always passes the negation of the checked value it was given. If the caller does
    // not update checked, the thumb does not move.
    Row(
        modifier = Modifier
            .focusFrame()
            .clickable { onChange(!checked) }
            .padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange null the Switch is display only, so it never competes with the row
        // for clicks or focus.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Classic.bronzeLight,
                checkedTrackColor = Classic.bronze,
                uncheckedThumbColor = Classic.muted,
                uncheckedTrackColor = Classic.stoneDark,
                uncheckedBorderColor = Classic.muted,
            ),
        )
        // The two leading spaces are the only gap between the switch and its label.
        Text("  $label", style = Classic.body)
    }
}

/** Boot menu and settings, in the parchment stone. */
@Composable
fun OptionsPanel(activity: Activity, firstFocus: FocusRequester? = null) {
    // Settings is created once for the panel's lifetime and kept across recompositions. Every read
    // and write below goes through this one instance.
    val settings = remember { Settings(activity) }
    // Each state is seeded once from Settings. A change made elsewhere while the panel is shown
    // does not appear here until the panel is recomposed from scratch.
    var installDir by remember { mutableStateOf(settings.installDir) }
    var driverMode by remember { mutableStateOf(settings.driverMode) }
    var skipIntro by remember { mutableStateOf(settings.skipIntro) }
    var skipLauncher by remember { mutableStateOf(settings.skipLauncher) }
    var startGame by remember { mutableStateOf(settings.startGame) }
    var frameRate by remember { mutableStateOf(settings.frameRate) }
    var theme by remember { mutableStateOf(settings.theme) }
    var inputLayout by remember { mutableStateOf(settings.inputLayout) }
    var hideGameHud by remember { mutableStateOf(settings.hideGameHud) }
    var feedbackVibration by remember { mutableStateOf(settings.feedbackVibration) }
    var achievementSync by remember { mutableStateOf(settings.achievementSync) }
    // From Android 11 on, the game folder needs all-files access.
    val allFilesAccessMissing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        !android.os.Environment.isExternalStorageManager()
    // Read once per composition. This value gates the in-game block, the live frame-rate change,
    // the locked folder field and the translation buttons.
    val inGame = AppState.inGame

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // --- In-game path: back to the game, exit, restart hint -------------
        // Resume takes the first focus.
        if (inGame) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // firstFocus is used only here, so it is attached only while a game runs. Outside
                // the game the panel ignores it.
                GameButton(
                    "Resume",
                    modifier = firstFocus?.let { Modifier.focusRequester(it) } ?: Modifier,
                    onClick = { AppState.optionsOpen = false },
                )
                GameButton("Exit game", onClick = { AppState.exitGame(activity) })
            }
            // Settings that only apply at start differ from the running game's.
            val launchKey = AppState.launchKey
            // A null launchKey skips the banner. The key is rebuilt from the four local values, so
            // toggling skipIntro on shows the banner, and toggling it back off makes the keys
            // match and hides the banner again.
            if (launchKey != null &&
                launchKey != AppState.restartKey(skipIntro, startGame, driverMode, installDir)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Classic.stoneDark.copy(alpha = 0.85f),
                            RoundedCornerShape(6.dp),
                        )
                        .border(2.dp, Classic.torch, RoundedCornerShape(6.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GameText("Restart required", height = 17.dp, fallback = Classic.heading)
                    Text(
                        "Some changed settings only apply when the game starts. " +
                            "Unsaved progress since your last save is lost on restart.",
                        style = Classic.small.copy(color = Classic.parchment),
                    )
                    // Restarting goes through AppState. This panel does not save or confirm
                    // anything first.
                    GameButton("Restart game", onClick = { AppState.restartGame(activity) })
                }
            }
        }

        // --- Theme (applies live to the whole app) --------------------------
        SectionTitle("Theme")
        // Theme values run 0 to 3, with 0 meaning automatic. The handler sets the local copy, the
        // stored setting and ThemeState.choice, which is what applies the theme live.
        ChoiceRow(
            options = listOf(
                0 to "Automatic",
                1 to "I",
                2 to "II",
                3 to "III",
            ),
            selected = theme,
            onSelect = {
                theme = it
                settings.theme = it
                ThemeState.choice = it
            },
        )

        // --- Lower screen: when to use it, and its HUD style ----------------
        SectionTitle("Lower screen")
        // Writes go to local state, storage and AppState, so the upper screen's bars change
        // without a restart.
        SwitchRow("Hide the game's bars on the upper screen", hideGameHud) {
            hideGameHud = it
            settings.hideGameHud = it
            AppState.hideGameHud = it
        }
        // The switch shows the app's actual state, not a remembered copy.
        SwitchRow("Use the lower screen", AppState.lowerScreen) { lower ->
            AppState.setLowerScreen(activity, lower)
        }

        // --- Achievements ---------------------------------------------------
        SectionTitle("Achievements")
        // This switch keeps no local copy. It shows AppState.achievementsTab, which the handler
        // sets alongside the setting and SteamAchievements.
        SwitchRow("Show the achievements tab", AppState.achievementsTab) {
            settings.achievementsTab = it
            AppState.achievementsTab = it
            SteamAchievements.tabEnabled = it
        }
        // refresh runs only when syncing is turned on. Turning it off just stores the choice and
        // disables sync.
        SwitchRow("Send unlocks to my Steam account", achievementSync) {
            achievementSync = it
            settings.achievementSync = it
            SteamAchievements.syncEnabled = it
            if (it) SteamAchievements.refresh()
        }
        Text(
            "Needs the Steam sign-in below. Unlocks you earn here are added to your " +
                "Steam profile; Thor Raider never removes achievements.",
            style = Classic.small,
        )

        // --- Feedback -------------------------------------------------------
        SectionTitle("Feedback")
        // tick runs only when vibration is turned on, so the user feels a sample right away.
        SwitchRow("Vibration", feedbackVibration) {
            feedbackVibration = it
            settings.feedbackVibration = it
            Feedback.vibration = it
            if (it) Feedback.tick()
        }

        // --- Controller layout (applies in-game, on the fly) ----------------
        SectionTitle("Controller layout")
        // The options come from the InputLayout entries in declaration order, each shown by its
        // label.
        ChoiceRow(
            options = InputLayout.entries.map { it to it.label },
            selected = inputLayout,
            onSelect = {
                inputLayout = it
                settings.inputLayout = it
                AppState.inputLayout = it
            },
        )

        // --- Frame rate ------------------------------------------------------
        SectionTitle("Frame rate")
        // The choice is always saved, but the fps value is pushed to the game only while one runs.
        // Outside the game it takes effect from the stored setting.
        ChoiceRow(
            options = FrameRate.entries.map { it to it.label },
            selected = frameRate,
            onSelect = {
                frameRate = it
                settings.frameRate = it
                // Applied live while the game runs.
                if (inGame) AppState.applyFrameRate(it.fps)
            },
        )

        // --- Startup -------------------------------------------------------
        SectionTitle("Startup")
        // Only saved. skipLauncher is not part of the restart key, so changing it never brings up
        // the restart banner.
        SwitchRow("Skip the launcher", skipLauncher) {
            skipLauncher = it
            settings.skipLauncher = it
        }
        SwitchRow("Skip logos and legal screens", skipIntro) {
            skipIntro = it
            settings.skipIntro = it
        }
        Text("Boot into", style = Classic.small)
        // The boot target is 0 for game select and 1 to 3 for a game. Picking 0 stores 0 but sets
        // preferredGame to 1; picking 2 sets both to 2.
        ChoiceRow(
            options = listOf(
                0 to "Game select",
                1 to "I",
                2 to "II",
                3 to "III",
            ),
            selected = startGame,
            onSelect = {
                startGame = it
                settings.startGame = it
                // Game select falls back to the first game.
                ThemeState.preferredGame = if (it in 1..3) it else 1
            },
        )
        // These three settings feed the restart key. The note repeats in text what the banner
        // above checks.
        if (inGame) {
            Text("Skip logos, boot into and game folder need a restart.", style = Classic.small)
        }

        // --- Game files -------------------------------------------------------
        SectionTitle("Game files")
        // Locked while the game runs.
        OutlinedTextField(
            value = installDir,
            onValueChange = {
                installDir = it
                settings.installDir = it
                // The new folder has to be prepared again.
                AppState.prepared = false
                // Fonts are read from the game folder.
                GameFonts.installDir = it
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !inGame,
            textStyle = Classic.body,
            label = { Text("Game folder") },
            singleLine = true,
        )
        // The check runs on every composition, so it reflects the folder just written to Settings
        // by the field above.
        Text(
            if (settings.installLooksValid()) "Game files found"
            else "tomb123.exe and the folders 1, 2, 3 are required",
            style = Classic.small,
        )
        // This value is computed on each composition, so the button shows only on Android 11 or
        // later while all-files access has not been granted.
        if (allFilesAccessMissing) {
            // The package: URI opens the access page for this app instead of the general list.
            ClassicButton("Allow folder access", onClick = {
                // Opens this app's all-files access toggle.
                activity.startActivity(
                    android.content.Intent(
                        android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        android.net.Uri.parse("package:${activity.packageName}"),
                    )
                )
            })
        }

        // --- Steam -------------------------------------------------------------
        SteamSection(activity, settings, installDir) {
            // The Steam section can supply a folder. It writes the same local state, setting and
            // font folder that the text field does.
            installDir = it
            settings.installDir = it
            GameFonts.installDir = it
        }

        // --- App updates --------------------------------------------------------
        UpdateSection(activity, settings)

        // --- Translation ----------------------------------------------------------
        SectionTitle("Translation")
        // The progress lambda reads AppState.progress when drawn, so the bar moves without this
        // panel having to recompose.
        if (AppState.busy) {
            LinearProgressIndicator(
                progress = { AppState.progress },
                modifier = Modifier.fillMaxWidth(),
                color = Classic.torch,
            )
        }
        // The status line shows whenever it has text, whether or not a task is running.
        if (AppState.status.isNotEmpty()) {
            Text(AppState.status, style = Classic.small)
        }
        // None of these run while the game is running.
        val busy = AppState.busy
        // busy is read once per composition and shared by all three buttons below.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Prepare and Re-translate need no running task, no game in progress and a folder that
            // passes installLooksValid.
            ClassicButton(
                "Prepare",
                enabled = !busy && !inGame && settings.installLooksValid(),
                onClick = { AppState.prepare(activity) },
            )
            // The cache is cleared before prepare, so preparing starts from nothing instead of
            // reusing earlier output.
            ClassicButton(
                "Re-translate",
                enabled = !busy && !inGame && settings.installLooksValid(),
                onClick = {
                    AppState.clearCache(activity)
                    AppState.prepare(activity)
                },
            )
            // Clear cache skips the folder check, so it stays available even when the folder is
            // invalid.
            ClassicButton("Clear cache", enabled = !busy && !inGame, onClick = {
                AppState.clearCache(activity)
            })
        }
    }
}

/**
 * App updates: check, download and install, and the start-up check switch.
 */
@Composable
fun UpdateSection(activity: Activity, settings: Settings) {
    // Mirrors the setting as state, written through at the moment of change.
    var autoCheck by remember { mutableStateOf(settings.updateCheck) }
    // The installed version, read once.
    val installed = remember { Updater.installedVersion(activity) }
    // release can be null until a check has produced one; every use below handles that.
    val release = Updater.release

    SectionTitle("App updates")
    // installed is the value read once above, and it is also the baseline for every newer()
    // comparison.
    Text("Installed: $installed", style = Classic.small)
    when (Updater.phase) {
        Updater.Phase.CHECKING -> LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = Classic.torch,
        )
        Updater.Phase.UP_TO_DATE -> Text(
            "You have the latest version" +
                (release?.let { " (${it.version})" } ?: "") + ".",
            style = Classic.small,
        )
        Updater.Phase.AVAILABLE,
        Updater.Phase.KEY_MISMATCH,
        Updater.Phase.FAILED -> if (release != null && Updater.newer(release.version, installed)) {
            Text("Version ${release.version} is available.", style = Classic.body)
            // A glimpse, not the whole changelog: no blank lines and no
            // quote lines.
            val notes = release.notes.lines()
                .filter { it.isNotBlank() && !it.startsWith(">") }
                .take(8)
                .joinToString("\n")
            // The notes are cut to at most eight kept lines. If none are left after filtering, no
            // text is shown.
            if (notes.isNotBlank()) Text(notes, style = Classic.small)
        }
        Updater.Phase.DOWNLOADING -> {
            // With no release the text reads just "Downloading …".
            Text("Downloading ${release?.version ?: ""}…", style = Classic.small)
            LinearProgressIndicator(
                progress = { Updater.progress },
                modifier = Modifier.fillMaxWidth(),
                color = Classic.torch,
            )
        }
        Updater.Phase.INSTALLING ->
            Text("Installing… Android may ask you to confirm.", style = Classic.small)
        // IDLE shows nothing; the buttons and message below still appear.
        Updater.Phase.IDLE -> {}
    }
    // The message shows in every phase, including IDLE.
    if (Updater.message.isNotEmpty()) {
        Text(
            Updater.message,
            style = Classic.small.copy(color = Classic.parchment),
        )
    }

    // Installing a new version waits until the game is exited.
    val busy = Updater.phase == Updater.Phase.CHECKING ||
        Updater.phase == Updater.Phase.DOWNLOADING ||
        Updater.phase == Updater.Phase.INSTALLING
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Check now is blocked only during the three busy phases; it stays enabled in game.
        ClassicButton("Check now", enabled = !busy, onClick = { Updater.check(activity) })
        // The offer shows in any phase, as long as the release is newer than the installed
        // version and signed with its key. Outside the game it is enabled only while no check,
        // download or install is in progress.
        if (release != null && Updater.newer(release.version, installed) &&
            // a release that failed the key check is never offered for download
            release.sameKey
        ) {
            ClassicButton(
                "Download and install",
                enabled = !busy && !AppState.inGame,
                onClick = { Updater.downloadAndInstall(activity) },
            )
        }
    }
    // This hint checks only the in-game state and whether the release is newer. It does not look
    // at sameKey.
    if (AppState.inGame && release != null && Updater.newer(release.version, installed)) {
        Text("Exit the game to install the update.", style = Classic.small)
    }

    // The saved value is read only once, when autoCheck is seeded, so the local copy and the
    // setting both have to be written here.
    SwitchRow("Check for updates when the app starts", autoCheck) { on ->
        autoCheck = on // commit to the saved copy at the moment of the toggle
        settings.updateCheck = on
    }
}
