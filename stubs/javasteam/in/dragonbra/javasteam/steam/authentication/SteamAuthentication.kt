// Stand-in for JavaSteam's SteamAuthentication, backed by the local Steam stand-in: starts
// sign-ins with an account name and password (checked against <folder>/accounts) or a QR code.
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.util.concurrent.CompletableFuture

class SteamAuthentication internal constructor(private val client: SteamClient) {

    /** Fails, as Steam does, with "InvalidPassword" in the message for an unknown account or a wrong password. */
    fun beginAuthSessionViaCredentials(details: AuthSessionDetails): CompletableFuture<AuthSession> = StandIn.async {
        val dir = client.folder ?: error("Not connected to Steam (${EResult.NoConnection})")
        val account = StandIn.account(dir, details.username)
        if (account == null || account.password != details.password) {
            error("Authentication failed: ${EResult.InvalidPassword}")
        }
        AuthSession(client, details, account)
    }

    /** Opens a QR session: its code waits in `<folder>/qr/<session id>` for a person to approve it. */
    fun beginAuthSessionViaQR(details: AuthSessionDetails): CompletableFuture<QrAuthSession> = StandIn.async {
        QrAuthSession(client, details, client.folder ?: error("Not connected to Steam (${EResult.NoConnection})"))
    }
}
