package dev.zennobex.tr123.steam

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.zennobex.tr123.SaveFiles
import dev.zennobex.tr123.Settings
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamcloud.AppFileInfo
import `in`.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream

/**
 * Steam Cloud sync for savegame.dat via JavaSteam's SteamCloud handler: download,
 * compare by sha1, and upload.
 */
object CloudSaves {
    private const val TAG = "ThorCloud"
    private const val ALL_PLATFORMS = -1
    private const val MACHINE_NAME = "Thor Raider (AYN Thor)"
    private const val BUILD_ID = 25209630L
    private const val KEEP_BACKUPS = 5

    class CloudSave(val data: ByteArray, val modified: Date?, val name: String = "", val sha: String = "")
    /** A remote savegame.dat and its content hash, without downloading it. */
    class RemoteFile(val name: String, val sha: String, val modified: Date?)

    private fun cloud(): SteamCloud {
        val client = SteamSession.client ?: error("Not connected to Steam")
        return client.getHandler(SteamCloud::class.java) ?: error("Steam Cloud unavailable")
    }

    /** Find the app's savegame.dat in the Steam Cloud; null if none exists yet. */
    fun remote(): RemoteFile? {
        val list = cloud().getAppFileListChange(GameDownload.APP_ID).get(30, TimeUnit.SECONDS)
        val savegame = list.files
            .filter { it.filename.endsWith("savegame.dat", ignoreCase = true) }
            // Prefer files carrying this account's Steam ID, then the most recently updated.
            .sortedWith(compareByDescending<AppFileInfo> { it.filename.contains("${SteamSession.steamId}") }
                .thenByDescending { it.timestamp })
            .firstOrNull() ?: return null
        // An out-of-range prefix index yields no prefix; the joined name is used for both download
        // and upload.
        val prefix = list.pathPrefixes.getOrNull(savegame.pathPrefixIndex).orEmpty()
        return RemoteFile(prefix + savegame.filename, savegame.shaFile.hex(), savegame.timestamp)
    }

    /**
     * The cloud's savegame.dat (downloads the file; prefer [remote] for checking
     * whether it changed without fetching it).
     */
    fun fetch(): CloudSave {
        val remote = remote() ?: error("No savegame.dat in your Steam Cloud")
        val info = cloud().clientFileDownload(GameDownload.APP_ID, remote.name).get(30, TimeUnit.SECONDS)
        val host = info.urlHost
        if (host.isNullOrEmpty()) error("Steam Cloud did not return the file")

        val conn = (URL((if (info.useHttps) "https://" else "http://") + info.urlHost + info.urlPath)
            .openConnection() as HttpURLConnection).apply {
            info.requestHeaders.forEach { setRequestProperty(it.name, it.value) }
            connectTimeout = 15000
            readTimeout = 60000
        }
        var data = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        // A size other than the raw size means the file came zipped; unpack its first entry.
        if (info.rawFileSize > 0 && data.size != info.rawFileSize) {
            data = ZipInputStream(data.inputStream()).use { zip ->
                if (zip.nextEntry == null) error("Bad cloud archive")
                zip.readBytes()
            }
        }
        // The sha is taken after any unzip, so it describes the save itself.
        return CloudSave(data, remote.modified, remote.name, sha1(data))
    }

    var conflict by mutableStateOf(false)
        private set

    /** Records the sha1 of [data] as the last save known to match the cloud — the sync base. */
    fun markSynced(settings: Settings, data: ByteArray) {
        settings.cloudSyncedSha = sha1(data)
        conflict = false
    }

    /**
     * Upload the local save. Refuses (returns a message, sets [conflict]) if the cloud
     * was modified since the last synced base and [force] is false — the user picks
     * which copy to keep in the save-file screen. [force] pushes the local copy
     * regardless; either way the previous cloud file is backed up first.
     */
    fun upload(settings: Settings, force: Boolean): String {
        val file = SaveFiles.file(settings)
        if (!file.isFile) return "No save file to upload"
        val data = file.readBytes()
        SaveFiles.validate(data)?.let { return it }
        val localSha = sha1(data)
        val remote = remote()
        // A null remote never matches here, so this branch only fires when the cloud already holds
        // byte-identical content, which then becomes the new synced base.
        if (remote?.sha.equals(localSha, ignoreCase = true)) {
            settings.cloudSyncedSha = localSha
            conflict = false
            return "Steam Cloud already has these saves"
        }
        val base = settings.cloudSyncedSha
        // With no recorded base, any existing cloud file counts as changed, so the first upload
        // over an existing cloud save needs force.
        val remoteChanged = remote != null && (base == null || !remote.sha.equals(base, true))
        if (!force && remoteChanged) {
            conflict = true
            return "Your Steam Cloud saves changed on another device. Open Options → Save file to choose which to keep."
        }
        // Even a forced upload stops here; uploads only ever overwrite the name an existing cloud
        // file already uses.
        if (remote == null) {
            return "Your Steam Cloud has no save for this game yet. Save once on a PC with Steam Cloud on, then upload from here."
        }
        // This downloads the current cloud file through fetch, which looks up the remote file a
        // second time.
        backupRemote(settings) // never lose the previous cloud file
        val name = remote.name
        val cloud = cloud()

        val batch = cloud.beginAppUploadBatch(
            GameDownload.APP_ID, MACHINE_NAME, listOf(name), emptyList(), 0L, BUILD_ID
        ).get(30, TimeUnit.SECONDS)

        // Send the blocks the server asks for, commit the file, and always close the batch.
        var batchResult = EResult.Fail
        try {
            val sha = MessageDigest.getInstance("SHA-1").digest(data)
            val info = cloud.beginFileUpload(
                GameDownload.APP_ID, data.size, data.size, sha,
                Date(file.lastModified()),
                name, ALL_PLATFORMS, 0, false, false, null, batch.batchID
            ).get(30, TimeUnit.SECONDS)

            var uploaded = true
            for (block in info.blockRequests) {
                // An empty explicit body falls back to a slice of the file; offset 1024 with
                // length 512 sends bytes 1024 through 1535.
                val body = block.explicitBodyData?.takeIf { it.isNotEmpty() }
                    ?: data.copyOfRange(block.blockOffset.toInt(), (block.blockOffset + block.blockLength).toInt())
                val conn = URL((if (block.useHttps) "https://" else "http://") + block.urlHost + block.urlPath)
                    .openConnection() as HttpURLConnection
                conn.requestMethod = if (block.httpMethod == 3) "POST" else "PUT"
                conn.doOutput = true
                block.requestHeaders.forEach { conn.setRequestProperty(it.name, it.value) }
                conn.connectTimeout = 15000
                conn.readTimeout = 60000
                // This sends the exact Content-Length and streams the body instead of buffering
                // it.
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
                val code = conn.responseCode
                conn.disconnect()
                if (code !in 200..299) {
                    Log.w(TAG, "block upload failed: HTTP $code")
                    uploaded = false
                    break
                }
            }
            // The commit is sent even after a failed block, passing false, so the server learns
            // the file upload did not complete.
            val committed = cloud.commitFileUpload(uploaded, GameDownload.APP_ID, sha, name).get(30, TimeUnit.SECONDS)
            if (!uploaded || !committed) return "Steam Cloud did not accept the upload"
            // On any early return or exception this stays Fail, and the finally block reports that
            // result when closing the batch.
            batchResult = EResult.OK
        } finally {
            // A failure while closing the batch is swallowed so it cannot replace the upload's own
            // result or exception.
            runCatching { cloud.completeAppUploadBatch(GameDownload.APP_ID, batch.batchID, batchResult).get(30, TimeUnit.SECONDS) }
        }
        // The synced base moves only after the server has accepted the commit.
        settings.cloudSyncedSha = localSha
        conflict = false
        Log.i(TAG, "uploaded $name (${data.size} bytes)")
        return "Uploaded ${SaveFiles.usedSlots(data)} saves to Steam Cloud"
    }

    private fun backupRemote(settings: Settings) {
        val current = fetch()
        val dir = File(SaveFiles.file(settings).parentFile, "cloud-backups").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        File(dir, "savegame.dat.cloud-$stamp").writeBytes(current.data)
        // Keep only the most recent backups so they never eat storage.
        dir.listFiles()?.sortedByDescending { it.name }?.drop(KEEP_BACKUPS)?.forEach { it.delete() }
    }

    /** Status of the automatic background sync, which pushes local changes unless in conflict. */
    var autoStatus by mutableStateOf("")
        private set

    @Volatile
    private var watching = false

    fun watch(settings: Settings) {
        if (watching) return
        watching = true
        // As a daemon, this endless loop does not keep the process alive.
        Thread({
            val file = SaveFiles.file(settings)
            // Starting from the current mtime means a save that already exists at launch is not
            // uploaded.
            var lastUploaded = if (file.isFile) file.lastModified() else 0L
            while (true) {
                Thread.sleep(5000)
                val modified = if (file.isFile) file.lastModified() else 0L
                // Act only once the file has been quiet for 15 seconds.
                if (modified != lastUploaded && settings.cloudAutoUpload &&
                    System.currentTimeMillis() - modified >= 15000
                ) {
                    if (!conflict) {
                        autoStatus = "Uploading saves to Steam Cloud..."
                        autoStatus = runCatching {
                            if (!SteamPresence.ensureConnected()) "Could not reach Steam; saves were not uploaded"
                            else upload(settings, force = false)
                        }.getOrElse { "Cloud upload failed: ${it.message ?: it.javaClass.simpleName}" }
                        Log.i(TAG, autoStatus)
                    }
                    // This is recorded even when skipped for a conflict or when the upload failed,
                    // so the same change is not retried until the file changes again.
                    lastUploaded = modified
                }
            }
        }, "cloud-save-watch").apply { isDaemon = true }.start()
    }

    /**
     * Lowercase hex, 40 characters.
     */
    fun sha1(data: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(data).hex()

    private fun ByteArray?.hex(): String = this?.joinToString("") { "%02x".format(it) } ?: ""
}
