/*
 * Gives brief haptic pulses through the device vibrator. init must run first: it reads the saved
 * preference and finds the vibrator for the API level. Before that, tick and choose do nothing.
 */
package dev.zennobex.tr123.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import dev.zennobex.tr123.Settings

/** Short haptic feedback for ticks and choices. */
object Feedback {
    var vibration = true  // runtime mirror of Settings.feedbackVibration

    private var vibrator: Vibrator? = null

    fun init(context: Context) {
        vibration = Settings(context).feedbackVibration
        // Android 12 and later reach the vibrator through VibratorManager.
        vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
    }

    fun tick() = vibrate(12)

    fun choose() = vibrate(28)

    private fun vibrate(ms: Long) {
        if (!vibration) return
        // Any exception from the vibrator is swallowed.
        runCatching {
            // This return leaves vibrate itself, because runCatching is inline.
            val device = vibrator ?: return
            if (device.hasVibrator()) {
                device.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }
}
