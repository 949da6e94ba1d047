// Stand-in for JavaSteam's SteamCloud, backed by the local Steam stand-in: the logged-on account's
// cloud files in <folder>/cloud/<account>/<app id>/, downloaded and uploaded over one-shot URLs
// on the stand-in's loopback HTTP server; a commit writes a file only when every block arrived
// and the bytes' sha1 is the one declared.
package `in`.dragonbra.javasteam.steam.handlers.steamcloud

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.standin.StandInHttp
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.io.File
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class SteamCloud internal constructor(private val client: SteamClient) {
    private class Batch(val appId: Int, val account: String, val files: Set<String>)

    private class Upload(val batchId: Long, val target: File, val sha: ByteArray, val timestamp: Date, size: Int) {
        val data = ByteArray(size)
        val missing: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    }

    private val batches = ConcurrentHashMap<Long, Batch>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val nextBatch = AtomicLong(System.currentTimeMillis())

    private fun appDir(appId: Int): File {
        val dir = client.folder ?: error("Not connected to Steam (${EResult.NoConnection})")
        val account = client.session ?: error("Not logged on (${EResult.NotLoggedOn})")
        return File(dir, "cloud/${account.name}/$appId")
    }

    private fun file(appId: Int, name: String): File {
        val parts = name.replace('\\', '/').split('/')
        require(name.isNotBlank() && parts.none { it.isEmpty() || it == "." || it == ".." }) {
            "Bad cloud file name '$name' (${EResult.InvalidParam})"
        }
        return File(appDir(appId), parts.joinToString("/"))
    }

    /** Every cloud file of [appId], named by its path in the app folder under one root prefix (""). */
    fun getAppFileListChange(appId: Int): CompletableFuture<AppFileChangeList> = StandIn.async {
        val root = appDir(appId)
        val files = root.walk().filter { it.isFile && !it.name.startsWith(".") }.sortedBy { it.invariantSeparatorsPath }
        AppFileChangeList(files.map { f ->
            AppFileInfo(f.relativeTo(root).invariantSeparatorsPath, Date(f.lastModified()), StandIn.sha1(f), 0)
        }.toList(), listOf(""))
    }

    /** A one-shot URL for the file's bytes as they are now; a missing file gets no URL (empty host). */
    fun clientFileDownload(appId: Int, filename: String): CompletableFuture<FileDownloadInfo> = StandIn.async {
        val f = file(appId, filename)
        if (!f.isFile) return@async FileDownloadInfo("", "", false, emptyList(), 0)
        val data = f.readBytes()
        val (path, ticket) = StandInHttp.route(setOf("GET")) { data }
        FileDownloadInfo(StandInHttp.host, path, false, listOf(HttpHeaders(StandInHttp.TICKET_HEADER, ticket)), data.size)
    }

    fun beginAppUploadBatch(
        appId: Int, machineName: String, filesToUpload: List<String>, filesToDelete: List<String>,
        clientId: Long, appBuildId: Long,
    ): CompletableFuture<AppUploadBatchResponse> = StandIn.async {
        appDir(appId)
        val id = nextBatch.incrementAndGet()
        batches[id] = Batch(appId, client.session!!.name, filesToUpload.toSet())
        AppUploadBatchResponse(id)
    }

    /** Opens an upload of [filename] (named in the batch) and hands out one PUT URL per block of it. */
    fun beginFileUpload(
        appId: Int, fileSize: Int, rawFileSize: Int, fileSha: ByteArray, timestamp: Date, filename: String,
        platformsToSync: Int, cellId: Int, canEncrypt: Boolean, isSharedFile: Boolean, deprecatedRealm: Int?,
        uploadBatchId: Long,
    ): CompletableFuture<FileUploadInfo> = StandIn.async {
        val target = file(appId, filename)
        val batch = batches[uploadBatchId]
        require(batch != null && batch.appId == appId && batch.account == client.session?.name && filename in batch.files) {
            "'$filename' is not in upload batch $uploadBatchId (${EResult.InvalidParam})"
        }
        require(fileSize == rawFileSize && fileSize >= 0) { "Only uncompressed uploads are taken (${EResult.InvalidParam})" }
        val upload = Upload(uploadBatchId, target, fileSha.copyOf(), timestamp, rawFileSize)
        uploads["$appId/$filename"] = upload
        FileUploadInfo((0 until rawFileSize step BLOCK).map { start ->
            val offset = start.toLong()
            val length = minOf(BLOCK, rawFileSize - start)
            upload.missing += offset
            val (path, ticket) = StandInHttp.route(setOf("PUT", "POST")) { body ->
                require(body.size == length) { "Block at $offset needs $length bytes, got ${body.size}" }
                body.copyInto(upload.data, start)
                upload.missing -= offset
                ByteArray(0)
            }
            FileUploadBlockDetails(StandInHttp.host, path, false, 4, listOf(HttpHeaders(StandInHttp.TICKET_HEADER, ticket)), offset, length, null)
        })
    }

    /** Writes the file (with its declared timestamp) only if [transferSucceeded], all blocks arrived and the sha1 matches. */
    fun commitFileUpload(transferSucceeded: Boolean, appId: Int, fileSha: ByteArray, filename: String): CompletableFuture<Boolean> =
        StandIn.async {
            val target = file(appId, filename)
            val upload = uploads.remove("$appId/$filename") ?: return@async false
            val ok = transferSucceeded && upload.target == target && upload.missing.isEmpty() &&
                upload.sha.contentEquals(fileSha) && StandIn.sha1(upload.data).contentEquals(fileSha)
            if (ok) {
                StandIn.writeAtomically(target, upload.data)
                target.setLastModified(upload.timestamp.time)
            }
            ok
        }

    /** Closes the batch; uploads of it that were never committed are dropped. */
    fun completeAppUploadBatch(appId: Int, batchId: Long, batchEResult: EResult): CompletableFuture<Unit> = StandIn.async {
        val batch = batches[batchId]
        require(batch != null && batch.appId == appId) { "Unknown upload batch $batchId (${EResult.InvalidParam})" }
        batches.remove(batchId)
        uploads.values.removeIf { it.batchId == batchId }
        Unit
    }

    private companion object {
        const val BLOCK = 256 * 1024
    }
}
