// Stand-in for JavaSteam's SteamUserStats, backed by the local Steam stand-in: reads an account's
// stats from <folder>/stats/<app id>/<account>.txt with the schema <folder>/stats/<app id>/schema.vdf,
// and applies ClientStoreUserStats2 messages (achievement bits ORed in, unlocked now) unless their
// crcStats is stale.
package `in`.dragonbra.javasteam.steam.handlers.steamuserstats

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientStoreUserStats2
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientStoreUserStatsResponse
import `in`.dragonbra.javasteam.protobufs.steamclient.SteammessagesClientserverUserstats.CMsgClientStoreUserStatsResponse.StatsFailedValidation
import `in`.dragonbra.javasteam.standin.StandIn
import `in`.dragonbra.javasteam.standin.Vdf
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.AchievementBlocks
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.Stats
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.types.AsyncJobSingle
import `in`.dragonbra.javasteam.types.KeyValue
import `in`.dragonbra.javasteam.types.SteamID
import java.io.File

/**
 * Serves an app's stats from files, doing each read and store of a stats file under one lock
 * shared by all instances. getUserStats finds the account by SteamID and, for each achievement
 * stat of the Schema, returns the 32 unlock times and a bitmask rebuilt from the unlock lines;
 * other values pass through. Its CRC32 must come back in the next store, sent through
 * SteamClient.send; any other CRC changes nothing and reports out of date. A store needs settor
 * and settee to be the logged-on account, starts empty on explicitReset, records unknown stats or
 * undefined achievement bits as failed while writing the rest, and keeps each bit's first unlock
 * time.
 */
class SteamUserStats internal constructor(private val client: SteamClient) {

    /** Schema of an app: every stat id, and the defined bits of each achievement stat (type 4). */
    private class Schema(val root: KeyValue) {
        private val stats = (if (root.name.equals("stats", true)) root else root["stats"]).children
            .mapNotNull { s -> s.name?.toIntOrNull()?.let { it to s } }.toMap()
        val ids = stats.keys
        val achievementBits: Map<Int, Int> = stats.filterValues { s ->
            s["type"].value.let { it == "4" || it.equals("ACHIEVEMENTS", true) }
        }.mapValues { (_, s) ->
            s["bits"].children.mapNotNull { it.name?.toIntOrNull()?.takeIf { b -> b in 0..31 } }.fold(0) { m, b -> m or (1 shl b) }
        }
    }

    /** An account's stats file: `stat <id> <value>` and `unlock <id> <bit> <unix time>` lines. */
    private class Data(val values: MutableMap<Int, Int> = sortedMapOf(), val unlocks: MutableMap<Pair<Int, Int>, Int> = sortedMapOf(compareBy({ it.first }, { it.second }))) {
        fun mask(statId: Int) = unlocks.keys.filter { it.first == statId }.fold(0) { m, k -> m or (1 shl k.second) }

        fun text() = buildString {
            values.forEach { (id, v) -> append("stat $id $v\n") }
            unlocks.forEach { (k, t) -> append("unlock ${k.first} ${k.second} $t\n") }
        }

        companion object {
            fun read(file: File) = Data().apply {
                if (file.isFile) file.readLines().map { it.trim().split(Regex("\\s+")) }.forEach { w ->
                    val n = w.drop(1).map { it.toLongOrNull()?.toInt() }
                    when {
                        w[0] == "stat" && n.size == 2 && n.all { it != null } -> values[n[0]!!] = n[1]!!
                        w[0] == "unlock" && n.size == 3 && n.all { it != null } && n[1]!! in 0..31 && n[2] != 0 ->
                            unlocks[n[0]!! to n[1]!!] = n[2]!!
                    }
                }
            }
        }
    }

    private fun schema(dir: File, appId: Int): Schema? =
        File(dir, "stats/$appId/schema.vdf").takeIf { it.isFile }?.let { Vdf.parse(it.readText()).firstOrNull() }?.let(::Schema)

    private fun statsFile(dir: File, appId: Int, account: String) = File(dir, "stats/$appId/$account.txt")

    private fun crc(file: File) = StandIn.crc32(if (file.isFile) file.readBytes() else ByteArray(0)).toInt()

    fun getUserStats(appId: Int, steamId: SteamID): AsyncJobSingle<UserStatsCallback> = AsyncJobSingle(StandIn.async {
        fun failed(result: EResult) = UserStatsCallback(result, 0, emptyList(), emptyList(), null)
        val dir = client.folder ?: return@async failed(EResult.NoConnection)
        if (client.session == null) return@async failed(EResult.NotLoggedOn)
        val account = StandIn.accountBySteamId(dir, steamId.convertToUInt64()) ?: return@async failed(EResult.FileNotFound)
        val schema = schema(dir, appId) ?: return@async failed(EResult.FileNotFound)
        synchronized(LOCK) {
            val file = statsFile(dir, appId, account.name)
            val data = Data.read(file)
            val blocks = schema.achievementBits.keys.sorted().map { id -> AchievementBlocks(id, List(32) { bit -> data.unlocks[id to bit] ?: 0 }) }
            val masks = schema.achievementBits.keys.associateWith(data::mask).filterValues { it != 0 }
            val stats = (data.values.filterKeys { it !in schema.achievementBits } + masks).toSortedMap().map { (id, v) -> Stats(id, v) }
            UserStatsCallback(EResult.OK, crc(file), blocks, stats, schema.root)
        }
    })

    /** Applies a ClientStoreUserStats2 for the logged-on account; stats outside the schema fail validation. */
    internal fun store(msg: CMsgClientStoreUserStats2): CMsgClientStoreUserStatsResponse {
        fun reply(result: EResult, crc: Int = 0, failed: List<Int> = emptyList(), outOfDate: Boolean = false) =
            CMsgClientStoreUserStatsResponse(result.code, crc, failed.map(::StatsFailedValidation), outOfDate)
        val dir = client.folder ?: return reply(EResult.NoConnection)
        val account = client.session ?: return reply(EResult.NotLoggedOn)
        if (msg.setteeSteamId != account.steamId || msg.settorSteamId != account.steamId) return reply(EResult.AccessDenied)
        val appId = (msg.gameId and 0xFFFFFF).toInt()
        val schema = schema(dir, appId) ?: return reply(EResult.FileNotFound)
        synchronized(LOCK) {
            val file = statsFile(dir, appId, account.name)
            StandIn.beforeStatsStore?.invoke(file)
            val crc = crc(file)
            if (msg.crcStats != crc) return reply(EResult.Fail, crc, outOfDate = true)
            val data = if (msg.explicitReset) Data() else Data.read(file)
            val now = (System.currentTimeMillis() / 1000).toInt()
            val failed = mutableListOf<Int>()
            for (s in msg.statsList) {
                val bits = schema.achievementBits[s.statId]
                when {
                    s.statId !in schema.ids -> failed += s.statId
                    bits == null -> data.values[s.statId] = s.statValue
                    s.statValue and bits.inv() != 0 -> failed += s.statId
                    else -> (0..31).filter { s.statValue and (1 shl it) != 0 }.forEach { data.unlocks.putIfAbsent(s.statId to it, now) }
                }
            }
            StandIn.writeAtomically(file, data.text().toByteArray())
            return reply(EResult.OK, crc(file), failed)
        }
    }

    private companion object {
        val LOCK = Any()
    }
}
