// Stand-in for JavaSteam's GamePlayedInfo, backed by the local Steam stand-in: one game announced
// with SteamApps.notifyGamesPlayed (its gameId is recorded in <folder>/presence/<account>).
package `in`.dragonbra.javasteam.steam.handlers.steamapps

class GamePlayedInfo(
    val gameId: Long,
    val processId: Int = 0,
    val ownerId: Int = 0,
    val gameBuildId: Int = 0,
)
