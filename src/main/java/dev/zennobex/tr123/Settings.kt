package dev.zennobex.tr123

import android.content.Context

import java.io.File

/** User-tunable launch + display options, persisted in SharedPreferences. */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("thor", Context.MODE_PRIVATE)
    private val appContext = context.applicationContext

    /**
     * When no path has been stored, this falls back to a "game" folder in the app's external files
     * directory. That default is recomputed on every read and is not written back.
     */
    var installDir: String
        get() = prefs.getString("installDir", null)
            ?: File(appContext.getExternalFilesDir(null), "game").absolutePath
        set(v) = prefs.edit().putString("installDir", v).apply()

    /**
     * An unknown or missing stored id falls back to SYSTEM rather than failing.
     */
    var driverMode: DriverMode
        get() = DriverMode.entries.firstOrNull { it.id == prefs.getInt("driverMode", 0) }
            ?: DriverMode.SYSTEM
        set(v) = prefs.edit().putInt("driverMode", v.id).apply()

    /** Adds -nolegal to the command line. */
    var skipIntro: Boolean
        get() = prefs.getBoolean("skipIntro", true)
        set(v) = prefs.edit().putBoolean("skipIntro", v).apply()

    var skipLauncher: Boolean
        get() = prefs.getBoolean("skipLauncher", false)
        set(v) = prefs.edit().putBoolean("skipLauncher", v).apply()

    // --- Video ---

    /** Frame-rate cap; UNLIMITED adds -novsync to the command line. */
    var frameRate: FrameRate
        get() = FrameRate.entries.firstOrNull { it.fps == prefs.getInt("fps", 60) }
            ?: FrameRate.FPS_60
        set(v) = prefs.edit().putInt("fps", v.fps).apply()

    // --- Controls ---

    /** Gamepad button layout. */
    var inputLayout: InputLayout
        get() = InputLayout.entries.firstOrNull {
            // The stored default and the fallback for an unknown id are both NINTENDO.
            it.id == prefs.getInt("inputLayout", InputLayout.NINTENDO.id)
        } ?: InputLayout.NINTENDO
        set(v) = prefs.edit().putInt("inputLayout", v.id).apply()

    var lowerScreen: Boolean
        get() = prefs.getBoolean("lowerScreen", true)
        set(v) = prefs.edit().putBoolean("lowerScreen", v).apply()

    /** Haptic tick when a game control is pressed. */
    var feedbackVibration: Boolean
        get() = prefs.getBoolean("feedbackVibration", true)
        set(v) = prefs.edit().putBoolean("feedbackVibration", v).apply()

    var hideGameHud: Boolean
        get() = prefs.getBoolean("hideGameHud", true)
        set(v) = prefs.edit().putBoolean("hideGameHud", v).apply()

    var achievementsTab: Boolean
        get() = prefs.getBoolean("achievementsTab", false)
        set(v) = prefs.edit().putBoolean("achievementsTab", v).apply()

    var achievementSync: Boolean
        get() = prefs.getBoolean("achievementSync", false)
        set(v) = prefs.edit().putBoolean("achievementSync", v).apply()

    var updateCheck: Boolean
        get() = prefs.getBoolean("updateCheck", true)
        set(v) = prefs.edit().putBoolean("updateCheck", v).apply()

    /** Address of the release feed the updater reads; empty until one is set. */
    var updateFeed: String
        get() = prefs.getString("updateFeed", "") ?: ""
        set(v) = prefs.edit().putString("updateFeed", v).apply()

    /** When the updater last read the feed (epoch ms). */
    var lastUpdateCheck: Long
        get() = prefs.getLong("lastUpdateCheck", 0L)
        set(v) = prefs.edit().putLong("lastUpdateCheck", v).apply()

    var steamPresence: Boolean
        get() = prefs.getBoolean("steamPresence", true)
        set(v) = prefs.edit().putBoolean("steamPresence", v).apply()

    var cloudAutoUpload: Boolean
        get() = prefs.getBoolean("cloudAutoUpload", false)
        set(v) = prefs.edit().putBoolean("cloudAutoUpload", v).apply()

    /** Hash of the save data last known to be in sync with Steam Cloud. */
    var cloudSyncedSha: String?
        get() = prefs.getString("cloudSyncedSha", null)
        set(v) = prefs.edit().putString("cloudSyncedSha", v).apply()

    var theme: Int
        get() = prefs.getInt("theme", 0)
        set(v) = prefs.edit().putInt("theme", v).apply()

    /** External app storage for data. */
    val dataDir: String get() = File(appContext.getExternalFilesDir(null), "data").absolutePath
    val cacheDir: String get() = File(appContext.filesDir, "xlate-cache").absolutePath

    /** The -args command line derived from the toggles. */
    fun commandLine(): String {
        val args = mutableListOf<String>()
        if (skipIntro) args += "-nolegal"
        // Only values 1 to 3 add a flag. The default 0, or any out-of-range value, adds nothing.
        if (startGame in 1..3) args += "-$startGame"   // -1 / -2 / -3
        if (frameRate == FrameRate.UNLIMITED) args += "-novsync"
        // For example, skipIntro on, startGame 2 and UNLIMITED give "-nolegal -2 -novsync". With
        // every toggle off, the result is an empty string.
        return args.joinToString(" ")
    }

    /**
     * 0 means no -N flag. See commandLine for the accepted range.
     */
    var startGame: Int
        get() = prefs.getInt("startGame", 0)
        set(v) = prefs.edit().putInt("startGame", v).apply()

    /** True when an install directory contains the game executable and the three level DLLs. */
    fun installLooksValid(): Boolean {
        // This checks whatever installDir currently returns, including the unsaved default path.
        val root = File(installDir)
        return File(root, "tomb123.exe").isFile &&
            File(root, "1/tomb1.dll").isFile &&
            File(root, "2/tomb2.dll").isFile &&
            File(root, "3/tomb3.dll").isFile
    }
}
