// Stand-in for JavaSteam's AppFileInfo, backed by the local Steam stand-in: one cloud file under
// <folder>/cloud/<account>/<app id>/, named by a path prefix (its folder) and a file name.
package `in`.dragonbra.javasteam.steam.handlers.steamcloud

import java.util.Date

class AppFileInfo internal constructor(
    val filename: String,
    val timestamp: Date,
    val shaFile: ByteArray,
    val pathPrefixIndex: Int,
)
