/*
 * Downloads the game's content depot into a target folder and publishes its progress as Compose
 * state that the UI can observe. start() refuses overlapping runs and resumes the Steam session.
 * On success it hands off to a background thread that runs the DepotDownloader under a partial
 * wake lock. Listener callbacks turn chunk and file events into progress and status text. The
 * finally block always clears running and reports the result through onDone.
 */
package dev.zennobex.tr123.steam

import android.content.Context
import android.os.PowerManager
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import `in`.dragonbra.javasteam.depotdownloader.DepotDownloader
import `in`.dragonbra.javasteam.depotdownloader.IDownloadListener
import `in`.dragonbra.javasteam.depotdownloader.data.AppItem
import `in`.dragonbra.javasteam.depotdownloader.data.DownloadItem

import java.io.File

/**
 * Downloads the TOMB123 content depot straight into the chosen install folder through
 * the DepotDownloader, using a pinned depot and manifest.
 */
object GameDownload {
    const val APP_ID = 2478970
    const val DEPOT_ID = 2478971
    const val MANIFEST_ID = 8119698525739072643L
    const val SIZE_BYTES = 6_200_000_000L   // ~6.2 GB

    /**
     * Setters are private, so only this object changes these values; readers recompose when they
     * change.
     */
    var running by mutableStateOf(false); private set
    var progress by mutableFloatStateOf(0f); private set
    var status by mutableStateOf(""); private set
    var finished by mutableStateOf(false); private set

    /** Free bytes at [target], walking up to an existing ancestor. */
    fun freeSpace(target: String): Long {
        // Walks up to the nearest existing ancestor, e.g. /a/b/c with only /a present reads /a's
        // usable space; with no existing ancestor the result is 0.
        var f: File? = File(target)
        while (f != null && !f.exists()) f = f.parentFile
        return f?.usableSpace ?: 0L
    }

    fun start(context: Context, target: String, onDone: (ok: Boolean) -> Unit) {
        // A call made while a download is running returns at once, and its onDone is never
        // invoked.
        if (running) return
        running = true; finished = false; progress = 0f; status = "Signing in..."
        val app = context.applicationContext
        // If sign-in fails, the download thread is never started and onDone(false) runs from the
        // resume callback.
        SteamSession.resume { ok ->
            if (!ok) {
                status = SteamSession.message.ifEmpty { "Sign in to Steam first" }
                running = false; onDone(false); return@resume
            }
            // The blocking download runs on its own thread and holds the application context
            // rather than the caller's.
            Thread({ run(app, target, onDone) }, "steam-download").start()
        }
    }

    private fun run(context: Context, target: String, onDone: (Boolean) -> Unit) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zennobex:download")
        // The 6-hour timeout lets the lock lapse by itself, even if the download is still going.
        wake.acquire(6 * 60 * 60 * 1000L)
        // Only onDownloadCompleted sets this to true; a failure callback leaves it false.
        var ok = false
        try {
            File(target).mkdirs()
            val client = SteamSession.client ?: throw IllegalStateException("Not connected to Steam")
            status = "Preparing download..."
            DepotDownloader(client, SteamSession.licenses,
                false, false,
                6, 3, 3, true).use { dd ->
                val listener = object : IDownloadListener {
                    override fun onDownloadCompleted(item: DownloadItem) { ok = true }
                    override fun onDownloadFailed(item: DownloadItem, error: Throwable) {
                        Log.w("ThorSteam", "download failed", error)
                        status = "Download failed: " + (error.message ?: error.javaClass.simpleName)
                    }
                    override fun onStatusUpdate(message: String) { status = message }
                    override fun onChunkCompleted(depotId: Int, depotPercentComplete: Float, compressedBytes: Long, uncompressedBytes: Long) {
                        // Accept both 0-1 and 0-100 percent scales.
                        progress = (if (depotPercentComplete > 1f) depotPercentComplete / 100f else depotPercentComplete).coerceIn(0f, 1f)
                        // For example, a progress of 0.4567 shows as "Downloading 45.7%".
                        status = String.format("Downloading %.1f%%", progress * 100f)
                    }
                    override fun onFileCompleted(depotId: Int, fileName: String, depotPercentComplete: Float) {
                        // Same scaling as chunk events: 45.67 becomes 0.4567, while 0.45 is kept
                        // as it is.
                        progress = (if (depotPercentComplete > 1f) depotPercentComplete / 100f else depotPercentComplete).coerceIn(0f, 1f)
                    }
                }
                dd.addListener(listener)
                // Windows 64-bit English content, pinned to a fixed depot and manifest.
                dd.add(AppItem(
                    id = APP_ID, installDirectory = target,
                    os = "windows", osArch = "64", language = "english",
                    depotIds = listOf(DEPOT_ID),
                    manifestIds = listOf(MANIFEST_ID), verify = true
                ))
                dd.finishAdding()
                // Blocks this thread until every added item has completed or failed, and only then
                // is the listener removed.
                dd.awaitCompletion()
                dd.removeListener(listener)
            }
            // On failure the status keeps the message set by onDownloadFailed, and finished stays
            // false.
            if (ok) { progress = 1f; status = "Download complete"; finished = true }
        } catch (t: Throwable) {
            Log.w("ThorSteam", "download error", t)
            // Any exception, including a missing client, ends up here and forces the result to
            // false.
            status = "Download failed: " + (t.message ?: t.javaClass.simpleName); ok = false
        } finally {
            // The lock is checked first because the timed lock may already have expired.
            if (wake.isHeld) wake.release()
            running = false
            onDone(ok)
        }
    }
}
