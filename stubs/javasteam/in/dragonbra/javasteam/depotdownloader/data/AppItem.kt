// Stand-in for JavaSteam's AppItem, backed by the local Steam stand-in: the named depots of an app
// to copy into installDirectory, each checked against <folder>/depots/<depot id>.properties
// (manifest, os, arch, language).
package `in`.dragonbra.javasteam.depotdownloader.data

class AppItem(
    id: Int,
    installDirectory: String? = null,
    val os: String? = null,
    val osArch: String? = null,
    val language: String? = null,
    val depotIds: List<Int> = emptyList(),
    val manifestIds: List<Long> = emptyList(),
    verify: Boolean = false,
) : DownloadItem(id, installDirectory, verify)
