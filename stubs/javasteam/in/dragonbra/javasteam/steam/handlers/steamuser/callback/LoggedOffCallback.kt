// Stand-in for JavaSteam's LoggedOffCallback, backed by the local Steam stand-in: posted when
// SteamUser.logOff ended the session.
package `in`.dragonbra.javasteam.steam.handlers.steamuser.callback

import `in`.dragonbra.javasteam.enums.EResult

class LoggedOffCallback internal constructor(val result: EResult)
