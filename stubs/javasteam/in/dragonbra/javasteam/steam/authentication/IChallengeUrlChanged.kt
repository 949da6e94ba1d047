// Stand-in for JavaSteam's IChallengeUrlChanged, backed by the local Steam stand-in: told when a
// QR session's code was replaced (after its file in <folder>/qr was deleted).
package `in`.dragonbra.javasteam.steam.authentication

fun interface IChallengeUrlChanged {
    fun onChanged(qrAuthSession: QrAuthSession?)
}
