// Stand-in for JavaSteam's AuthPollResult, backed by the local Steam stand-in: the account and the
// refresh token a finished sign-in issued.
package `in`.dragonbra.javasteam.steam.authentication

class AuthPollResult internal constructor(val accountName: String, val refreshToken: String)
