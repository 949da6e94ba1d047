// Stand-in for JavaSteam's SteamUser, backed by the local Steam stand-in: logs on with a refresh
// token from <folder>/tokens (LoggedOnCallback, then the licence list of the owned apps) and logs
// off (LoggedOffCallback; the stand-in forgets the session).
package `in`.dragonbra.javasteam.steam.handlers.steamuser

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.handlers.steamapps.License
import `in`.dragonbra.javasteam.steam.handlers.steamapps.callback.LicenseListCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOffCallback
import `in`.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.types.SteamID

class SteamUser internal constructor(private val client: SteamClient) {

    /** Answers with LoggedOnCallback: InvalidPassword (no such account), AccessDenied (unknown token), Expired or OK. */
    fun logOn(details: LogOnDetails) {
        StandIn.pool.execute {
            val dir = client.folder
            val account = dir?.let { StandIn.account(it, details.username) }
            val result = when {
                dir == null -> EResult.NoConnection
                account == null -> EResult.InvalidPassword
                else -> StandIn.checkToken(dir, account, details.accessToken)
            }
            if (result != EResult.OK || account == null) {
                client.postCallback(LoggedOnCallback(result, null))
                return@execute
            }
            client.session = account
            client.postCallback(LoggedOnCallback(EResult.OK, SteamID(account.steamId)))
            client.postCallback(LicenseListCallback(StandIn.ownedApps.sorted().map(::License)))
        }
    }

    fun logOff() {
        if (client.session == null) return
        client.endSession()
        client.postCallback(LoggedOffCallback(EResult.OK))
    }
}
