// Stand-in for JavaSteam's SteamClient, backed by the local Steam stand-in: connects to the folder
// named by steam.standin.dir (no folder = Steam unreachable), queues callbacks for the
// CallbackManager, holds the handlers and the logged-on session, and answers sent messages.
package `in`.dragonbra.javasteam.steam.steamclient

import `in`.dragonbra.javasteam.base.ClientMsgProtobuf
import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientStoreUserStats2
import `in`.dragonbra.javasteam.standin.PacketMsg
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.steam.authentication.SteamAuthentication
import `in`.dragonbra.javasteam.steam.handlers.ClientMsgHandler
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud
import `in`.dragonbra.javasteam.steam.handlers.steamuser.SteamUser
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback
import `in`.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

class SteamClient {
    val authentication = SteamAuthentication(this)

    internal val callbacks = LinkedBlockingQueue<Any>()

    /** The stand-in folder while connected, else null. */
    @Volatile internal var folder: File? = null
        private set

    /** The logged-on account, null until SteamUser.logOn succeeds. */
    @Volatile internal var session: StandIn.Account? = null

    internal val isConnected get() = folder != null

    @Volatile private var wanted = false

    private val handlers = CopyOnWriteArrayList<Any>(
        listOf(SteamUser(this), SteamApps(this), SteamCloud(this), SteamUserStats(this))
    )

    /** Connects in the background; ends in a ConnectedCallback, or a DisconnectedCallback without a folder. */
    fun connect() {
        wanted = true
        StandIn.pool.execute {
            val dir = StandIn.folder()
            synchronized(this) {
                if (!wanted || isConnected) return@execute
                folder = dir
                postCallback(if (dir != null) ConnectedCallback() else DisconnectedCallback())
            }
        }
    }

    fun disconnect() {
        synchronized(this) {
            wanted = false
            if (!isConnected) return
            endSession()
            folder = null
            postCallback(DisconnectedCallback())
        }
    }

    fun <T : Any> getHandler(type: Class<T>): T? = handlers.firstOrNull(type::isInstance)?.let(type::cast)

    fun addHandler(handler: ClientMsgHandler) {
        handlers += handler
    }

    /** Sends [msg] to the stand-in; its answer reaches every added ClientMsgHandler. Dropped while disconnected. */
    fun send(msg: ClientMsgProtobuf<*>) {
        require(msg.msgType == EMsg.ClientStoreUserStats2) { "The Steam stand-in does not serve ${msg.msgType}" }
        if (!isConnected) return
        val body = (msg.body as CMsgClientStoreUserStats2.Builder).build()
        StandIn.pool.execute {
            val reply = PacketMsg(EMsg.ClientStoreUserStatsResponse, getHandler(SteamUserStats::class.java)!!.store(body))
            handlers.filterIsInstance<ClientMsgHandler>().forEach { runCatching { it.handleMsg(reply) } }
        }
    }

    internal fun postCallback(callback: Any) = callbacks.put(callback)

    /** Forgets the logged-on session; Steam then shows the account as playing nothing. */
    internal fun endSession() {
        val dir = folder ?: return
        val account = session ?: return
        session = null
        getHandler(SteamApps::class.java)!!.record(dir, account, emptyList())
    }
}
