// Stand-in for JavaSteam's SteamApps, backed by the local Steam stand-in: "playing" announcements,
// recorded as the game ids (one a line, empty when none) in <folder>/presence/<account>.
package `in`.dragonbra.javasteam.steam.handlers.steamapps

import `in`.dragonbra.javasteam.enums.EOSType
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.io.File

class SteamApps internal constructor(private val client: SteamClient) {

    /** Ignored until logged on, as Steam ignores it. */
    fun notifyGamesPlayed(gamesPlayed: List<GamePlayedInfo>, clientOsType: EOSType) {
        val dir = client.folder ?: return
        val account = client.session ?: return
        record(dir, account, gamesPlayed.map { it.gameId })
    }

    internal fun record(dir: File, account: StandIn.Account, gameIds: List<Long>) =
        StandIn.writeAtomically(File(dir, "presence/${account.name}"), gameIds.joinToString("") { "$it\n" }.toByteArray())
}
