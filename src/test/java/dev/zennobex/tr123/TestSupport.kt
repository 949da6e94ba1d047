package dev.zennobex.tr123

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Looper
import android.os.Process
import android.view.Display
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

val app: Application get() = ApplicationProvider.getApplicationContext()

/** A game folder that passes Settings.installLooksValid, saved as the install dir. */
fun fakeInstall(): File {
    val root = File(app.filesDir, "install")
    for (f in listOf("tomb123.exe", "1/tomb1.dll", "2/tomb2.dll", "3/tomb3.dll")) {
        File(root, f).apply { parentFile!!.mkdirs() }.writeText("module $f")
    }
    Settings(app).installDir = root.absolutePath
    return root
}

/** The handheld's lower screen: a built-in display (type 1) that takes presentations. */
fun addLowerScreen(): Int = ShadowDisplayManager.addDisplay("w480dp-h640dp", 1).also {
    val dm = app.getSystemService(DisplayManager::class.java)!!
    shadowOf(dm.getDisplay(it)).setFlags(Display.FLAG_PRESENTATION)
}

/** Starts the launcher the way the home screen does, with optional extras. */
fun ComposeTestRule.launchLauncher(vararg extras: Pair<String, Boolean>): ActivityScenario<LauncherActivity> {
    // As on a device, the app's uid maps to its package (Android's storage checks look it up).
    shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    ShadowEnvironment.addExternalDir("sdcard")
    // A fresh install: all-files access not yet allowed.
    shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    extras.forEach { (k, v) -> intent.putExtra(k, v) }
    return ActivityScenario.launch<LauncherActivity>(intent).also { waitForIdle() }
}

/** The next activity the app asked to start, or null once [timeoutMs] passed. */
fun ComposeTestRule.nextStarted(timeoutMs: Long = 10_000): Intent? {
    var next: Intent? = null
    runCatching {
        waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(app).nextStartedActivity
            next != null
        }
    }
    return next
}

/** Moves the test clock by [ms] when it doesn't advance by itself (the companion's loops never idle). */
fun ComposeTestRule.frames(ms: Long = 300) {
    mainClock.advanceTimeBy(ms)
    waitForIdle()
}

/** Lets real and test time pass until [condition] holds (background threads and the companion's loops). */
fun ComposeTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        Thread.sleep(20)
        frames(100)
    }
}
