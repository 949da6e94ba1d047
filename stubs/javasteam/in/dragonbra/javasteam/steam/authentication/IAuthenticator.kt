// Stand-in for JavaSteam's IAuthenticator, backed by the local Steam stand-in: the app's source of
// Steam Guard codes; the stand-in asks getDeviceCode for accounts that have a guard_code.
package `in`.dragonbra.javasteam.steam.authentication

import java.util.concurrent.CompletableFuture

interface IAuthenticator {
    fun getDeviceCode(previousCodeWasIncorrect: Boolean): CompletableFuture<String>
    fun getEmailCode(email: String?, previousCodeWasIncorrect: Boolean): CompletableFuture<String>
    fun acceptDeviceConfirmation(): CompletableFuture<Boolean>
}
