// Stand-in for JavaSteam's LoggedOnCallback, backed by the local Steam stand-in: the result of
// SteamUser.logOn and, when OK, the account's SteamID.
package `in`.dragonbra.javasteam.steam.handlers.steamuser.callback

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.types.SteamID

class LoggedOnCallback internal constructor(val result: EResult, val clientSteamID: SteamID?)
