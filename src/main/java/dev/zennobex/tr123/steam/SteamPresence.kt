package dev.zennobex.tr123.steam

import android.os.Handler
import android.os.Looper
import android.util.Log

import `in`.dragonbra.javasteam.enums.EOSType
import `in`.dragonbra.javasteam.steam.handlers.steamapps.GamePlayedInfo
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Announces "currently playing" to Steam while the installed native game runs, so the
 * Steam friends list shows it. Re-announces once a minute whenever the Steam client
 * changes; stop() clears the announcement.
 */
object SteamPresence {
    private const val TAG = "ThorPresence"
    private const val GAME_BUILD_ID = 25209630

    /**
     * Clearing this pauses announcing, but the loop thread keeps running.
     */
    @Volatile private var playing = false
    @Volatile private var started = false
    @Volatile private var announcedClient: Any? = null

    fun start() {
        playing = true
        // Only one loop thread is ever created. Later calls just re-enable announcing.
        if (started) return
        started = true
        Thread({
            while (true) {
                if (playing) runCatching { announce() }.onFailure { Log.w(TAG, "announce failed", it) }
                // The first announce happens immediately, then one attempt runs every 60 s.
                Thread.sleep(60_000)
            }
        }, "steam-presence").apply { isDaemon = true }.start()
    }

    fun stop() {
        playing = false
        val client = SteamSession.client ?: return
        runCatching {
            client.getHandler(SteamApps::class.java)
                ?.notifyGamesPlayed(emptyList(), EOSType.AndroidUnknown)
        }
        // Clearing this makes the next start re-announce even on the same client.
        announcedClient = null
    }

    /** Background-thread announce, signing in on demand (main-thread hop if needed). */
    private fun announce() {
        if (!ensureConnected()) return
        // SteamSession.client can be torn down between these lines; capture it once.
        val client = SteamSession.client ?: return
        // This compares by identity. After a reconnect a new client object exists, so the game is
        // announced again.
        if (announcedClient === client) return
        val handler = client.getHandler(SteamApps::class.java) ?: return
        handler.notifyGamesPlayed(
            listOf(
                GamePlayedInfo(
                    gameId = GameDownload.APP_ID.toLong(),   // gameId = appid
                    processId = android.os.Process.myPid(),
                    ownerId = (SteamSession.steamId and 0xFFFFFFFFL).toInt(),
                    gameBuildId = GAME_BUILD_ID        // the installed/shipped build
                )
            ),
            EOSType.AndroidUnknown
        )
        announcedClient = client
        Log.i(TAG, "playing ${GameDownload.APP_ID}")
    }

    fun ensureConnected(): Boolean {
        if (SteamSession.phase == SteamSession.Phase.SIGNED_IN && SteamSession.client != null) return true
        if (!SteamSession.hasToken) return false
        val ok = CompletableFuture<Boolean>()
        // Resume is posted to the main thread, and the result is waited for up to 45 s. A timeout
        // or exception yields false. If this is called on the main thread, the posted resume
        // cannot run until get() times out.
        Handler(Looper.getMainLooper()).post { SteamSession.resume { ok.complete(it) } }
        return runCatching { ok.get(45, TimeUnit.SECONDS) }.getOrDefault(false) && SteamSession.client != null
    }
}
