// Loopback HTTP server of the local Steam stand-in (not a JavaSteam class): serves the one-shot
// Steam Cloud download and upload URLs that SteamCloud hands out, checking their ticket header.
package `in`.dragonbra.javasteam.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

internal object StandInHttp {
    const val TICKET_HEADER = "X-Steam-Ticket"
    private const val LIFETIME_MS = 10 * 60 * 1000L

    private class Route(val ticket: String, val methods: Set<String>, val expires: Long, val serve: (ByteArray) -> ByteArray)

    private val routes = ConcurrentHashMap<String, Route>()

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = StandIn.pool
            createContext("/standin/", ::handle)
            // Started from a daemon thread so the server's dispatcher is a daemon too and never
            // keeps the JVM alive.
            thread(isDaemon = true) { start() }.join()
        }
    }

    val host: String get() = "localhost:${server.address.port}"

    /** Registers a one-shot URL path; returns the path and the ticket the request must carry. */
    fun route(methods: Set<String>, serve: (ByteArray) -> ByteArray): Pair<String, String> {
        val now = System.currentTimeMillis()
        routes.values.removeIf { it.expires < now }
        val path = "/standin/" + StandIn.randomHex(16)
        val ticket = StandIn.randomHex(16)
        routes[path] = Route(ticket, methods, now + LIFETIME_MS, serve)
        return path to ticket
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val route = routes[path]
            val (code, out) = when {
                route == null -> 404 to "No such transfer".toByteArray()
                ex.requestMethod !in route.methods -> 405 to "Method not allowed".toByteArray()
                ex.requestHeaders.getFirst(TICKET_HEADER) != route.ticket -> 403 to "Bad ticket".toByteArray()
                else -> {
                    routes.remove(path)
                    runCatching { 200 to route.serve(ex.requestBody.readBytes()) }
                        .getOrElse { 400 to (it.message ?: it.javaClass.simpleName).toByteArray() }
                }
            }
            ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
            if (out.isNotEmpty()) ex.responseBody.write(out)
        } finally {
            ex.close()
        }
    }
}
