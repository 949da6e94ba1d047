// Stand-in for JavaSteam's CallbackManager, backed by the local Steam stand-in: runs the
// callbacks a SteamClient queued on the calling thread, for the subscribed callback classes.
package `in`.dragonbra.javasteam.steam.steamclient.callbackmgr

import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

class CallbackManager(private val steamClient: SteamClient) {
    private val subscribers = CopyOnWriteArrayList<(Any) -> Unit>()

    fun <T : Any> subscribe(callbackType: Class<T>, callbackFunc: Consumer<T>) {
        subscribers += { cb -> if (callbackType.isInstance(cb)) callbackFunc.accept(callbackType.cast(cb)) }
    }

    /**
     * Waits up to [timeout] ms for a callback, then runs it and every other queued one. A throwing
     * subscriber leaves the callbacks after it queued for the next call.
     */
    fun runWaitCallbacks(timeout: Long) {
        var next = steamClient.callbacks.poll(timeout, TimeUnit.MILLISECONDS)
        while (next != null) {
            val callback = next
            subscribers.forEach { it(callback) }
            next = steamClient.callbacks.poll()
        }
    }
}
