package dev.zennobex.tr123

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Process
import android.view.Display
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.zennobex.tr123.steam.CloudSaves
import dev.zennobex.tr123.steam.SteamAchievements
import dev.zennobex.tr123.ui.Feedback
import dev.zennobex.tr123.ui.GameFonts
import dev.zennobex.tr123.ui.ThemeState
import java.io.File
import kotlin.concurrent.thread

/** The app's live, Compose-observable state and the actions the screens start. */
object AppState {
    var inGame by mutableStateOf(false)
    var optionsOpen by mutableStateOf(false)
    var lowerScreen by mutableStateOf(true)
    var achievementsTab by mutableStateOf(false)
    /** Hides the game's own bars on the upper screen while a game runs. */
    var hideGameHud by mutableStateOf(true)
    var inputLayout by mutableStateOf(InputLayout.NINTENDO)

    /** A translation job is running; [progress] and [status] follow it. */
    var busy by mutableStateOf(false)
    var progress by mutableFloatStateOf(0f)
    var status by mutableStateOf("")
    /** The game modules of the current folder are translated. */
    var prepared by mutableStateOf(false)
    /** [restartKey] of the settings the running game was started with. */
    var launchKey by mutableStateOf<String?>(null)

    private var initialized = false
    private var companion: Pair<Activity, CompanionPresentation>? = null

    /** Once per process: the saved settings become the live state, and the watchers start. */
    fun init(activity: Activity) {
        if (initialized) return
        initialized = true
        val settings = Settings(activity)
        lowerScreen = settings.lowerScreen
        achievementsTab = settings.achievementsTab
        hideGameHud = settings.hideGameHud
        inputLayout = settings.inputLayout
        GameFonts.installDir = settings.installDir
        ThemeState.choice = settings.theme
        ThemeState.preferredGame = if (settings.startGame in 1..3) settings.startGame else 1
        Feedback.init(activity.applicationContext)
        SteamAchievements.syncEnabled = settings.achievementSync
        SteamAchievements.tabEnabled = settings.achievementsTab
        SteamAchievements.watch(settings.dataDir)
        CloudSaves.watch(settings)
    }

    /** Translates the game modules off the UI thread; [then] runs on the UI thread on success. */
    fun prepare(activity: Activity, then: (() -> Unit)? = null) {
        if (busy) return
        val settings = Settings(activity)
        busy = true; progress = 0f; status = "Translating the game files..."
        thread(name = "pretranslate") {
            val error = runCatching {
                NativeBridge.pretranslate(settings.installDir, settings.cacheDir, object : NativeBridge.ProgressListener {
                    override fun onProgress(module: String, progress: Float) {
                        this@AppState.progress = progress
                        status = "Translating $module..."
                    }
                })
            }.getOrElse { "Translation failed: ${it.message ?: it.javaClass.simpleName}" }
            busy = false
            prepared = error == null
            status = error ?: "Game files prepared."
            if (error == null && then != null) activity.runOnUiThread { then() }
        }
    }

    fun clearCache(activity: Activity) {
        File(Settings(activity).cacheDir).deleteRecursively()
        prepared = false
        status = "Translation cache cleared."
    }

    /** Starts the game on display 0, preparing first when needed. */
    fun play(activity: Activity) {
        if (!prepared) {
            prepare(activity) { play(activity) }
            return
        }
        val settings = Settings(activity)
        launchKey = restartKey(settings.skipIntro, settings.startGame, settings.driverMode, settings.installDir)
        inGame = true
        // The game starts in play, not in the options left open on the lower screen.
        optionsOpen = false
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(0).toBundle()
        activity.startActivity(Intent(activity, GameActivity::class.java), options)
    }

    /** The launch settings that only take effect when the game starts. */
    fun restartKey(skipIntro: Boolean, startGame: Int, driverMode: DriverMode, installDir: String): String =
        "$skipIntro|$startGame|${driverMode.id}|$installDir"

    /** The first presentation display other than the default one. */
    fun secondDisplay(activity: Activity): Display? =
        activity.getSystemService(DisplayManager::class.java)!!
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }

    fun openCompanion(activity: Activity) {
        if (!lowerScreen || companion?.first === activity) return
        val display = secondDisplay(activity) ?: return
        companion?.second?.dismiss()
        companion = activity to CompanionPresentation(activity as ComponentActivity, display).also { it.show() }
    }

    fun closeCompanion(activity: Activity) {
        val (owner, presentation) = companion ?: return
        if (owner !== activity) return
        presentation.dismiss()
        companion = null
    }

    fun setLowerScreen(activity: Activity, on: Boolean) {
        Settings(activity).lowerScreen = on
        lowerScreen = on
        if (on) openCompanion(activity) else closeCompanion(activity)
        // Without the companion the game's own bars are the only ones, so the engine shows them.
        if (inGame) NativeBridge.setGameHudHidden(on && hideGameHud)
    }

    fun applyFrameRate(fps: Int) = NativeBridge.setFps(fps)

    /** Back to the launcher in a fresh task; the engine starts once per process, so this one ends. */
    fun exitGame(activity: Activity) {
        inGame = false
        activity.startActivity(
            Intent(activity, LauncherActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra("noauto", true)
        )
        activity.finish()
        Process.killProcess(Process.myPid())
    }

    /** RestartActivity waits for this process to end, then starts the launcher with auto-play. */
    fun restartGame(activity: Activity) {
        activity.startActivity(
            Intent(activity, RestartActivity::class.java).putExtra(RestartActivity.EXTRA_PID, Process.myPid())
        )
        Process.killProcess(Process.myPid())
    }
}
