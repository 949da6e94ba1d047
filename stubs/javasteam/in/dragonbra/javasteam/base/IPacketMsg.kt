// Stand-in for JavaSteam's IPacketMsg (backed by the local Steam stand-in): a message the
// stand-in delivers to ClientMsgHandlers, identified by its type.
package `in`.dragonbra.javasteam.base

import `in`.dragonbra.javasteam.enums.EMsg

interface IPacketMsg {
    val msgType: EMsg
}
