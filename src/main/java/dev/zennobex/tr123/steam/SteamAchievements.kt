package dev.zennobex.tr123.steam

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import `in`.dragonbra.javasteam.base.ClientMsgProtobuf
import `in`.dragonbra.javasteam.base.IPacketMsg
import `in`.dragonbra.javasteam.enums.EMsg
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats
import `in`.dragonbra.javasteam.steam.handlers.ClientMsgHandler
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.SteamUserStats
import `in`.dragonbra.javasteam.types.KeyValue
import `in`.dragonbra.javasteam.types.SteamID
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Steam achievement names, and the one-way "the game unlocked it" -> Steam unlock push.
 *
 * The game writes unlocked achievement names to steam_achievements.txt in the data dir.
 * This object:
 *  - reads that file into [localUnlocked];
 *  - on [refresh] fetches the real names and unlock state from Steam and, if
 *    "Sync to Steam" is ON, pushes the local unlocks up. Locks are never sent upstream.
 *
 * The display strings (name/desc/icons) come from Steam's own schema.
 */
object SteamAchievements {

    /** One achievement of ours, resolved against Steam's schema. */
    data class Achievement(
        /** Steam's API name; also the line that marks it unlocked in the local file. */
        val apiName: String,
        val statId: Int,
        val bit: Int,
        val name: String,
        val description: String,
        val icon: String,
        val iconGray: String,
        val hidden: Boolean,
        /** The player's own unlock time on the Steam profile (Unix), 0 = locked there. */
        val steamUnlockTime: Int,
    ) {
        val unlockedOnSteam get() = steamUnlockTime != 0

        fun iconUrl(unlocked: Boolean) =
            "https://cdn.akamai.steamstatic.com/steamcommunity/public/images/apps/" +
                "${APP_ID}/${if (!unlocked && iconGray.isNotEmpty()) iconGray else icon}"
    }

    const val APP_ID = 2478970

    private const val TAG = "ThorAchievements"
    private const val ACHIEVEMENT_BITS_TYPE = 4

    @Volatile
    var syncEnabled = false

    /** Achievements tab toggle; with it on, local file changes trigger a refresh. */
    @Volatile
    var tabEnabled = false

    var achievements by mutableStateOf<List<Achievement>>(emptyList())
        private set

    /** Our locked/unlocked flags from steam_achievements.txt (never any Steam network). */
    var localUnlocked by mutableStateOf<Set<String>>(emptySet())
        private set

    var status by mutableStateOf("")
        private set

    var loading by mutableStateOf(false)
        private set

    private var statValues = mapOf<Int, Int>()
    private var crcStats = 0

    /** Achievements that must NOT keep retrying this session (Steam rejected the grant). */
    private val failed = mutableSetOf<String>()

    /**
     * Unlocked in-game (our flag) but not on the player's Steam profile yet -
     * and not previously rejected by Steam. Empty whenever Steam reports no schema.
     */
    val pending get() = achievements.filter {
        // An achievement whose grant Steam rejected stays out of this list until the process
        // restarts.
        !it.unlockedOnSteam && it.apiName in localUnlocked && it.apiName !in failed
    }

    private var localStamp = -1L

    /** Re-reads steam_achievements.txt when its size or mtime moved. */
    fun readLocal(dataDir: String) {
        val file = File(dataDir, "steam_achievements.txt")
        // A missing file maps to 0, which differs from the initial -1, so the first call always
        // assigns localUnlocked. The length is XORed with the mtime, so a change to either usually
        // moves the stamp.
        val stamp = if (file.isFile) file.length() xor file.lastModified() else 0L
        if (stamp == localStamp) return
        localStamp = stamp
        localUnlocked = if (file.isFile)
            // Lines are trimmed and blank ones dropped, and duplicate names collapse in the set.
            file.readLines().mapTo(mutableSetOf()) { it.trim() }
                .apply { removeAll { it.isEmpty() } }
        else emptySet()
    }

    /**
     * Polls the local flag file every three seconds on a daemon thread and, when it
     * changed, refreshes from Steam - but only while a toggle is on. Starts only once.
     */
    fun watch(dataDir: String) {
        if (watching) return
        watching = true
        Thread({
            readLocal(dataDir)
            var seen = localUnlocked
            while (true) {
                Thread.sleep(3000)
                readLocal(dataDir)
                // Sets are compared by content, so a touch or rewrite that leaves the same names
                // triggers no refresh.
                if (localUnlocked != seen) {
                    seen = localUnlocked
                    if (syncEnabled || tabEnabled) refresh()
                }
            }
        }, "achievement-watch").apply { isDaemon = true }.start()
    }

    @Volatile
    private var watching = false

    @Volatile
    private var working = false

    /**
     * Resolves names from Steam and pushes pending unlocks. Safe to call repeatedly;
     * one flight at a time.
     */
    fun refresh() {
        // A call made while one is in flight is dropped, not queued.
        if (working) return
        working = true
        loading = true
        Thread({
            runCatching {
                if (!connected()) return@runCatching
                fetch()
                if (syncEnabled && pending.isNotEmpty()) push()
            }.onFailure {
                Log.w(TAG, "refresh failed", it)
                status = "Steam achievements: " + (it.message ?: it.javaClass.simpleName)
            }
            // This runs after success and failure alike, because runCatching keeps the exception
            // inside the thread.
            loading = false
            working = false
        }, "steam-achievements").start()
    }

    // ---- connection ----

    private fun connected(): Boolean {
        if (SteamSession.phase == SteamSession.Phase.SIGNED_IN && SteamSession.client != null) {
            status = ""
            return true
        }
        if (!SteamSession.hasToken) {
            status = "Sign in to Steam in Options to see achievement names and sync unlocks."
            return false
        }
        status = "Connecting to Steam..."
        val f = CompletableFuture<Boolean>()
        // resume is started on the main looper while this worker thread blocks. A timeout after 45
        // s, or any exception, counts as false.
        Handler(Looper.getMainLooper()).post {
            SteamSession.resume { f.complete(it) }
        }
        val ok = runCatching { f.get(45, TimeUnit.SECONDS) }.getOrDefault(false)
        if (ok && SteamSession.client != null) {
            status = ""
            return true
        }
        status = "Could not reach Steam."
        return false
    }

    // ---- read the schema (names) and the player's own stats ----

    private fun fetch() {
        val client = SteamSession.client ?: error("Not connected to Steam")
        val userStats = client.getHandler(SteamUserStats::class.java)
            ?: error("Steam user stats unavailable")
        val callback = userStats.getUserStats(APP_ID, SteamID(SteamSession.steamId))
            .toFuture().get(30, TimeUnit.SECONDS)
        if (callback.result != EResult.OK) error("Steam returned ${callback.result}")
        // This CRC is sent back with every store. When it no longer matches Steam's, the reply
        // sets statsOutOfDate.
        crcStats = callback.crcStats

        // Steam's stored unlock times, keyed by (achievement block id, bit index).
        val unlock = HashMap<Pair<Int, Int>, Int>()
        val bits = HashMap<Int, Int>()
        for (block in callback.achievementBlocks) {
            var mask = 0
            // Each nonzero time sets its bit. For example, times at bits 0 and 3 give mask 0b1001
            // = 9. Bits 32 and above are kept in unlock but cannot fit an Int mask.
            block.unlockTime.forEachIndexed { bit, time ->
                if (time != 0) {
                    unlock[Pair(block.achievementId, bit)] = time
                    if (bit < 32) mask = mask or (1 shl bit)
                }
            }
            bits[block.achievementId] = mask
        }
        for (stat in callback.stats)
            // A stat value sharing an id with an achievement block is ORed onto that block's mask.
            bits[stat.statId] = (bits[stat.statId] ?: 0) or stat.statValue
        statValues = bits

        achievements = parseSchema(callback.schemaKeyValues, unlock)
        if (achievements.isEmpty()) {
            status = "Steam sent no achievements for this game."
        }
    }

    private fun parseSchema(
        root: KeyValue?,
        unlockTimes: Map<Pair<Int, Int>, Int>,
    ): List<Achievement> {
        root ?: return emptyList()
        // The "stats" node sits either directly under the root or one level down.
        val stats = root.children.firstOrNull { it.name.equals("stats", true) }
            ?: root.children.firstOrNull()?.children
                ?.firstOrNull { it.name.equals("stats", true) }
            ?: return emptyList()

        val result = mutableListOf<Achievement>()
        for (stat in stats.children) {
            val statId = stat.name?.toIntOrNull() ?: continue
            val type = stat["type"].value
            // The type is accepted either as the number 4 or as "ACHIEVEMENTS" in any case.
            if (type != ACHIEVEMENT_BITS_TYPE.toString() &&
                !type.equals("ACHIEVEMENTS", true)) continue
            for (bits in stat["bits"].children) {
                val bit = bits.name?.toIntOrNull() ?: continue
                val display = bits["display"]
                val apiName = bits["name"].value ?: continue
                result += Achievement(
                    apiName = apiName,
                    statId = statId,
                    bit = bit,
                    // The schema carries translations; English is preferred.
                    name = localized(display["name"]),
                    description = localized(display["desc"]),
                    icon = display["icon"].value ?: "",
                    iconGray = display["icon_gray"].value ?: "",
                    hidden = display["hidden"].value == "1",
                    steamUnlockTime = unlockTimes[Pair(statId, bit)] ?: 0,
                )
            }
        }
        // Ordering is by stat id, then bit, not by schema order.
        return result.sortedWith(compareBy({ it.statId }, { it.bit }))
    }

    /**
     * The order of choice is the English child, then the node's own value, then the first child,
     * else "".
     */
    private fun localized(node: KeyValue): String =
        node["english"].value ?: node.value ?: node.children.firstOrNull()?.value ?: ""

    // ---- push local unlocks upstream with the SERVER stat ----

    /** Writes every pending bit into its stat, ORed onto the server's current value. */
    private fun push() {
        val items = pending
        if (items.isEmpty()) return
        status = "Sending ${items.size} achievement${if (items.size == 1) "" else "s"} to Steam..."

        // A stale CRC is retried only once, after a fetch. A second statsOutOfDate falls through
        // to the EResult check.
        var response = store(items)
        if (response.statsOutOfDate) {
            // Our CRC went stale; take Steam's current stats and retry once.
            fetch()
            val retry = pending
            // The fetch may show Steam already has every pending unlock, so nothing is resent.
            if (retry.isEmpty()) {
                status = ""
                return
            }
            response = store(retry)
        }
        val result = EResult.from(response.eresult)
        if (result != EResult.OK) {
            status = "Steam did not accept the achievements ($result)."
            val failedStats = response.statsFailedValidationList.map { it.statId }
            Log.w(TAG, "store failed: $result failedValidation=$failedStats")
        } else {
            // Per-stat validation rejections come back inside an EResult OK: the failed
            // group is dropped from the pending set for the session so the watcher stops
            // retrying it.
            val failed = response.statsFailedValidationList.map { it.statId }.toSet()
            if (failed.isNotEmpty()) {
                // this.failed is the session set, not the local set of stat ids above. Every
                // pending item in a rejected stat is marked, not just one bit.
                items.filter { it.statId in failed }.forEach { this.failed += it.apiName }
                Log.w(TAG, "Steam rejected stats $failed")
            }
            // Re-reading Steam's unlock times makes pending hold only what Steam still lacks.
            fetch()
            status = pending.size.let {
                if (it == 0) "" else "$it achievement${if (it == 1) "" else "s"} could not " +
                    "be sent to Steam."
            }
        }
    }

    private fun store(items: List<Achievement>): SteammessagesClientserverUserstats
        .CMsgClientStoreUserStatsResponse {
        val client = SteamSession.client ?: error("Not connected to Steam")
        // One StoreHandler is registered per client, on first use.
        val handler = client.getHandler(StoreHandler::class.java)
            ?: StoreHandler().also { client.addHandler(it) }

        val merged = mutableMapOf<Int, Int>()
        for (a in items) {
            // Bits already merged for a stat come first, so several bits in one stat accumulate.
            // For example, server value 0b0001 plus pending bits 2 and 4 gives 0b10101 = 21. Bits
            // are only ever added, never cleared.
            val value = merged[a.statId] ?: statValues[a.statId] ?: 0
            merged[a.statId] = value or (1 shl a.bit)
        }
        val out = ClientMsgProtobuf<SteammessagesClientserverUserstats
            .CMsgClientStoreUserStats2.Builder>(
            SteammessagesClientserverUserstats.CMsgClientStoreUserStats2::class.java,
            EMsg.ClientStoreUserStats2,
        ).apply {
            body.setGameId(APP_ID.toLong())
                .setSettorSteamId(SteamSession.steamId)
                .setSetteeSteamId(SteamSession.steamId)
                .setCrcStats(crcStats)
                .setExplicitReset(false)
            for ((statId, value) in merged) {
                body.addStats(
                    SteammessagesClientserverUserstats.CMsgClientStoreUserStats2.Stats
                        .newBuilder().setStatId(statId).setStatValue(value)
                )
            }
        }
        Log.i(TAG, "storing ${items.map { it.apiName }} as ${merged.mapValues { Integer.toHexString(it.value) }}")
        val waiting = CompletableFuture<SteammessagesClientserverUserstats
            .CMsgClientStoreUserStatsResponse>()
        // The future is armed before send, so a fast reply is not missed. Only one store is
        // outstanding, since refresh runs one flight at a time.
        handler.pending = waiting
        client.send(out)
        // Waiting more than 30 s throws, and refresh reports the error through its onFailure.
        return waiting.get(30, TimeUnit.SECONDS)
    }

    private class StoreHandler : ClientMsgHandler() {
        @Volatile
        var pending: CompletableFuture<SteammessagesClientserverUserstats
            .CMsgClientStoreUserStatsResponse>? = null

        override fun handleMsg(packetMsg: IPacketMsg) {
            if (packetMsg.msgType != EMsg.ClientStoreUserStatsResponse) return
            val body = ClientMsgProtobuf<SteammessagesClientserverUserstats
                .CMsgClientStoreUserStatsResponse.Builder>(
                SteammessagesClientserverUserstats.CMsgClientStoreUserStatsResponse::class.java,
                packetMsg,
            ).body
            // A response that arrives with no waiter is dropped. The future is cleared after
            // completing, so the next store must arm a new one.
            pending?.complete(body.build())
            pending = null
        }
    }
}
