// Stand-in for JavaSteam's DepotDownloader, backed by the local Steam stand-in: for an app the
// account owns (its licence list carries it and the stand-in's owned-apps set has it), copies each
// depot's files from <folder>/depots/<depot id>/ into the item's install folder with progress,
// skipping files already equal when verify is on; otherwise fails as Steam does.
package `in`.dragonbra.javasteam.depotdownloader

import `in`.dragonbra.javasteam.depotdownloader.data.AppItem
import `in`.dragonbra.javasteam.depotdownloader.data.DownloadItem
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.io.Closeable
import java.io.File
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue

/**
 * debug, useLanCache and the three max* limits are ignored in this stub, which copies one item at
 * a time on a single daemon thread; JavaSteam's downloader uses them for logging, LAN cache use
 * and its parallel downloads, decompression and file writes.
 */
class DepotDownloader(
    private val steamClient: SteamClient,
    private val licenses: List<License>,
    debug: Boolean,
    useLanCache: Boolean,
    maxDownloads: Int,
    maxDecompress: Int,
    maxFileWrites: Int,
    autoStartDownload: Boolean,
) : Closeable {
    private val listeners = CopyOnWriteArrayList<IDownloadListener>()
    private val queue = LinkedBlockingQueue<Any>()
    private val finished = CountDownLatch(1)
    private val worker = Thread(::work, "depot-downloader").apply { isDaemon = true }

    init {
        if (autoStartDownload) worker.start()
    }

    fun addListener(listener: IDownloadListener) {
        listeners += listener
    }

    fun removeListener(listener: IDownloadListener) {
        listeners -= listener
    }

    fun add(item: DownloadItem) = queue.put(item)

    /** No more items; the download starts now if it didn't start with the first item. */
    @Synchronized
    fun finishAdding() {
        queue.put(END)
        if (worker.state == Thread.State.NEW) worker.start()
    }

    /** Blocks until every item added before finishAdding() completed or failed. */
    fun awaitCompletion() = finished.await()

    @Synchronized
    override fun close() {
        if (worker.state == Thread.State.NEW) finished.countDown() else worker.interrupt()
        listeners.clear()
    }

    private fun work() {
        try {
            while (true) {
                val item = queue.take() as? DownloadItem ?: break
                try {
                    // Any item other than an AppItem fails here through onDownloadFailed;
                    // JavaSteam's downloader also serves workshop items (PubFileItem and UgcItem).
                    download(item as? AppItem ?: error("Only app items are served"))
                    listeners.forEach { it.onDownloadCompleted(item) }
                } catch (e: InterruptedException) {
                    throw e
                } catch (t: Throwable) {
                    listeners.forEach { it.onDownloadFailed(item, t) }
                }
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } finally {
            finished.countDown()
        }
    }

    private fun status(message: String) = listeners.forEach { it.onStatusUpdate(message) }

    private fun download(item: AppItem) {
        val dir = steamClient.folder ?: error("Not connected to Steam")
        checkNotNull(steamClient.session) { "Not logged on to Steam" }
        val target = File(item.installDirectory ?: error("No install directory"))
        check(item.depotIds.isNotEmpty()) { "No depots named for app ${item.appId}" }
        item.depotIds.forEachIndexed { i, depotId ->
            // Steam hands out depot keys only for apps the account owns and its licences carry.
            if (licenses.none { it.appId == item.appId } || item.appId !in StandIn.ownedApps) {
                error("App ${item.appId} (depot $depotId) is not available from this account")
            }
            val info = depotInfo(dir, depotId) ?: error("Depot $depotId not found")
            check(info.getProperty("app") == item.appId.toString()) { "Depot $depotId is not part of app ${item.appId}" }
            item.manifestIds.getOrNull(i)?.let { m ->
                check(info.getProperty("manifest") == m.toString()) { "Manifest $m not found for depot $depotId" }
            }
            for ((key, wanted) in listOf("os" to item.os, "arch" to item.osArch, "language" to item.language)) {
                val has = info.getProperty(key)
                check(wanted == null || has == null || has.equals(wanted, true)) { "Depot $depotId is for $key $has, not $wanted" }
            }
            copyDepot(depotId, File(dir, "depots/$depotId"), target, item.verify)
        }
    }

    private fun depotInfo(dir: File, depotId: Int): Properties? =
        File(dir, "depots/$depotId.properties").takeIf { it.isFile }?.let { f -> Properties().apply { f.reader().use(::load) } }

    private fun copyDepot(depotId: Int, source: File, target: File, verify: Boolean) {
        val files = source.walk().filter { it.isFile }.sortedBy { it.invariantSeparatorsPath }.toList()
        val total = files.sumOf { it.length() }.coerceAtLeast(1)
        var done = 0L
        fun fraction() = done.toFloat() / total
        status("${if (verify) "Verifying and downloading" else "Downloading"} depot $depotId: ${files.size} files, $total bytes")
        val buf = ByteArray(CHUNK)
        for (src in files) {
            val name = src.relativeTo(source).invariantSeparatorsPath
            val dst = File(target, name)
            if (verify && dst.isFile && dst.length() == src.length() && StandIn.sha1(dst).contentEquals(StandIn.sha1(src))) {
                done += src.length()
            } else {
                dst.parentFile?.mkdirs()
                val part = File(dst.parentFile, ".${dst.name}.part")
                src.inputStream().use { input ->
                    part.outputStream().use { out ->
                        while (true) {
                            if (Thread.interrupted()) throw InterruptedException()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Both byte counts are the raw bytes just copied, since nothing is
                            // compressed here; JavaSteam reports each chunk's compressed and
                            // uncompressed sizes separately.
                            listeners.forEach { it.onChunkCompleted(depotId, fraction(), n.toLong(), n.toLong()) }
                        }
                    }
                }
                if (!part.renameTo(dst)) {
                    dst.delete()
                    check(part.renameTo(dst)) { "Could not write $dst" }
                }
            }
            listeners.forEach { it.onFileCompleted(depotId, name, fraction()) }
        }
        status("Depot $depotId done")
    }

    private companion object {
        val END = Any()
        const val CHUNK = 1024 * 1024
    }
}
