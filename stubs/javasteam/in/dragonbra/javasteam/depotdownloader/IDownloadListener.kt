// Stand-in for JavaSteam's IDownloadListener, backed by the local Steam stand-in: progress, status
// and the end of each item the DepotDownloader copies from the stand-in's depots.
package `in`.dragonbra.javasteam.depotdownloader

import `in`.dragonbra.javasteam.depotdownloader.data.DownloadItem

interface IDownloadListener {
    fun onDownloadCompleted(item: DownloadItem)
    fun onDownloadFailed(item: DownloadItem, error: Throwable)
    fun onStatusUpdate(message: String)
    /** [depotPercentComplete] runs from 0 to 100. */
    fun onChunkCompleted(depotId: Int, depotPercentComplete: Float, compressedBytes: Long, uncompressedBytes: Long)
    fun onFileCompleted(depotId: Int, fileName: String, depotPercentComplete: Float)
}
