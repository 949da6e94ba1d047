// Stand-in for JavaSteam's AuthSession, backed by the local Steam stand-in: a password sign-in that
// passed the password check; polling asks for and checks the Steam Guard code if the account has
// one, then issues a refresh token stored in <folder>/tokens/<account>.
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

open class AuthSession internal constructor(
    internal val client: SteamClient,
    private val details: AuthSessionDetails,
    private val account: StandIn.Account?,
) {
    /** Completes once the sign-in is approved; fails when it is refused or the client disconnects. */
    fun pollingWaitForResult(): CompletableFuture<AuthPollResult> = StandIn.async {
        val approved = approve()
        val dir = client.folder ?: throw CancellationException("Disconnected from Steam")
        AuthPollResult(approved.name, StandIn.issueToken(dir, approved, details.deviceFriendlyName, details.persistentSession))
    }

    /** Asks the authenticator until it gives the account's Steam Guard code. */
    internal open fun approve(): StandIn.Account {
        val acct = checkNotNull(account)
        val code = acct.guardCode ?: return acct
        val auth = details.authenticator ?: error("A Steam Guard code is needed (${EResult.AccessDenied})")
        var wrong = false
        while (!awaitWhileConnected(auth.getDeviceCode(wrong)).trim().equals(code, ignoreCase = true)) wrong = true
        return acct
    }

    internal fun <T> awaitWhileConnected(answer: CompletableFuture<T>): T {
        while (true) {
            try {
                return answer.get(250, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                if (!client.isConnected) throw CancellationException("Disconnected from Steam")
            }
        }
    }
}
