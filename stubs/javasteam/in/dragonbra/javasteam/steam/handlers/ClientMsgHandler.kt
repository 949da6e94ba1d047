// Stand-in for JavaSteam's ClientMsgHandler, backed by the local Steam stand-in: a handler added
// with SteamClient.addHandler receives every message the stand-in answers with.
package `in`.dragonbra.javasteam.steam.handlers

import `in`.dragonbra.javasteam.base.IPacketMsg

abstract class ClientMsgHandler {
    abstract fun handleMsg(packetMsg: IPacketMsg)
}
