// Stand-in for JavaSteam's DownloadItem, backed by the local Steam stand-in: what a DepotDownloader
// item has in common (app, install folder, verify).
package `in`.dragonbra.javasteam.depotdownloader.data

abstract class DownloadItem(val appId: Int, val installDirectory: String?, val verify: Boolean)
