// Stand-in for JavaSteam's QrAuthSession, backed by the local Steam stand-in: a QR sign-in whose
// code is the file <folder>/qr/<session id>; a person approves it by writing an account name into
// that file, and deleting the file makes Steam issue a new code (challengeUrlChanged).
package `in`.dragonbra.javasteam.steam.authentication

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.io.File
import java.util.concurrent.CancellationException

class QrAuthSession internal constructor(client: SteamClient, details: AuthSessionDetails, private val dir: File) :
    AuthSession(client, details, null) {

    @Volatile private var sessionId = open()

    val challengeUrl: String get() = "https://s.team/q/1/$sessionId"

    var challengeUrlChanged: IChallengeUrlChanged? = null

    private fun pending(id: Long = sessionId) = File(dir, "qr/$id")

    private fun open(): Long = StandIn.randomId().also { id -> pending(id).apply { parentFile.mkdirs(); createNewFile() } }

    override fun approve(): StandIn.Account {
        try {
            while (true) {
                if (!client.isConnected) throw CancellationException("Disconnected from Steam")
                val file = pending()
                if (!file.exists()) {
                    sessionId = open()
                    challengeUrlChanged?.onChanged(this)
                    continue
                }
                val name = file.readText().trim()
                if (name.isNotEmpty()) {
                    return StandIn.account(dir, name) ?: error("QR sign-in approved for unknown account '$name' (${EResult.AccessDenied})")
                }
                Thread.sleep(250)
            }
        } finally {
            pending().delete()
        }
    }
}
