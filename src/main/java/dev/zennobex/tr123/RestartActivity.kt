package dev.zennobex.tr123

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import java.io.File

/**
 * Waits for the process given in [EXTRA_PID] to go away, then relaunches the
 * launcher on display 0 in a fresh task and kills this process.
 */
class RestartActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pid = intent.getIntExtra(EXTRA_PID, -1)
        Thread {
            // Wait up to 5 s for the old process to be reaped.
            val deadline = System.currentTimeMillis() + 5000
            // A missing extra gives -1, which skips waiting. Otherwise this polls /proc every 50
            // ms and relaunches after 5 s even if the process is still there.
            while (pid > 0 && File("/proc/$pid").exists() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
            }
            // startActivity and finish must run on the UI thread, not this worker.
            runOnUiThread {
                val launch = Intent(this, LauncherActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra("auto", true)
                // Forces the launcher onto display 0 whichever display this activity is on.
                val options = ActivityOptions.makeBasic()
                    .setLaunchDisplayId(0).toBundle()
                startActivity(launch, options)
                finish()
                // Ends this process only after the start request and finish have been issued.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }.start()
    }

    companion object { const val EXTRA_PID = "pid" }
}
