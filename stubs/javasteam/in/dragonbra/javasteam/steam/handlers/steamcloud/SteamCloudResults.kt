// Stand-in for the result types of JavaSteam's SteamCloud requests, backed by the local Steam
// stand-in: file list, download URL, upload batch and upload blocks (URLs on its loopback server).
package `in`.dragonbra.javasteam.steam.handlers.steamcloud

class AppFileChangeList internal constructor(val files: List<AppFileInfo>, val pathPrefixes: List<String>)

class HttpHeaders internal constructor(val name: String, val value: String)

class FileDownloadInfo internal constructor(
    val urlHost: String,
    val urlPath: String,
    val useHttps: Boolean,
    val requestHeaders: List<HttpHeaders>,
    val rawFileSize: Int,
)

class AppUploadBatchResponse internal constructor(val batchID: Long)

class FileUploadInfo internal constructor(val blockRequests: List<FileUploadBlockDetails>)

class FileUploadBlockDetails internal constructor(
    val urlHost: String,
    val urlPath: String,
    val useHttps: Boolean,
    /** 3 = POST, 4 = PUT. */
    val httpMethod: Int,
    val requestHeaders: List<HttpHeaders>,
    val blockOffset: Long,
    val blockLength: Int,
    /** Null: the body is the file's bytes at blockOffset. */
    val explicitBodyData: ByteArray?,
)
