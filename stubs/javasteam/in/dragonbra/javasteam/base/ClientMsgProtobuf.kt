// Stand-in for JavaSteam's ClientMsgProtobuf (backed by the local Steam stand-in): a typed
// message whose body is the protobuf-shaped Builder of its class, either new (to send with
// SteamClient.send) or read from a packet the stand-in delivered.
package `in`.dragonbra.javasteam.base

import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.standin.PacketMsg

@Suppress("UNCHECKED_CAST")
class ClientMsgProtobuf<BodyType : Any> private constructor(val msgType: EMsg, val body: BodyType) {

    /** A new message of [msgType]; the body is `clazz.newBuilder()`. */
    constructor(clazz: Class<*>, msgType: EMsg) :
        this(msgType, clazz.getMethod("newBuilder").invoke(null) as BodyType)

    /** Reads [packetMsg]; the body is the delivered message's `toBuilder()`. */
    constructor(clazz: Class<*>, packetMsg: IPacketMsg) :
        this(packetMsg.msgType, clazz.cast((packetMsg as PacketMsg).body).let { clazz.getMethod("toBuilder").invoke(it) } as BodyType)
}
