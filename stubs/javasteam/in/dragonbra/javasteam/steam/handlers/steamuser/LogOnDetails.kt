// Stand-in for JavaSteam's LogOnDetails, backed by the local Steam stand-in: the account name and
// refresh token (accessToken) that SteamUser.logOn checks against <folder>/tokens.
package `in`.dragonbra.javasteam.steam.handlers.steamuser

class LogOnDetails {
    var username: String? = null
    var accessToken: String? = null
    var shouldRememberPassword = false
    var loginID: Int? = null
}
