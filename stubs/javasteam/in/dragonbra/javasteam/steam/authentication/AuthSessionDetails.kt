// Stand-in for JavaSteam's AuthSessionDetails, backed by the local Steam stand-in: what a sign-in
// is started with (account, password, device name, token lifetime, Steam Guard code source).
package `in`.dragonbra.javasteam.steam.authentication

class AuthSessionDetails {
    var username: String? = null
    var password: String? = null
    /** Kept with the issued refresh token in `<folder>/tokens/<account>`. */
    var deviceFriendlyName: String? = null
    /** A persistent session's refresh token lasts 180 days, another one day. */
    var persistentSession = false
    var authenticator: IAuthenticator? = null
}
