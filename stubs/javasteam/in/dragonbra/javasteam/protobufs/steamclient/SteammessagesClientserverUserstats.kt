// Stand-in for JavaSteam's SteammessagesClientserverUserstats protobufs (backed by the local Steam
// stand-in): the user-stats store message and its response, as plain classes shaped like
// protobuf's builder API.
package `in`.dragonbra.javasteam.protobufs.steamclient

class SteammessagesClientserverUserstats private constructor() {

    class CMsgClientStoreUserStats2 private constructor(
        val gameId: Long,
        val settorSteamId: Long,
        val setteeSteamId: Long,
        val crcStats: Int,
        val explicitReset: Boolean,
        val statsList: List<Stats>,
    ) {
        class Stats private constructor(val statId: Int, val statValue: Int) {
            class Builder internal constructor() {
                private var id = 0
                private var value = 0
                fun setStatId(v: Int) = apply { id = v }
                fun setStatValue(v: Int) = apply { value = v }
                fun build() = Stats(id, value)
            }

            companion object {
                @JvmStatic
                fun newBuilder() = Builder()
            }
        }

        class Builder internal constructor() {
            private var game = 0L
            private var settor = 0L
            private var settee = 0L
            private var crc = 0
            private var reset = false
            private val stats = mutableListOf<Stats>()
            fun setGameId(v: Long) = apply { game = v }
            fun setSettorSteamId(v: Long) = apply { settor = v }
            fun setSetteeSteamId(v: Long) = apply { settee = v }
            fun setCrcStats(v: Int) = apply { crc = v }
            fun setExplicitReset(v: Boolean) = apply { reset = v }
            fun addStats(v: Stats.Builder) = apply { stats += v.build() }
            fun build() = CMsgClientStoreUserStats2(game, settor, settee, crc, reset, stats.toList())
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class CMsgClientStoreUserStatsResponse internal constructor(
        val eresult: Int,
        val crcStats: Int,
        val statsFailedValidationList: List<StatsFailedValidation>,
        val statsOutOfDate: Boolean,
    ) {
        class StatsFailedValidation internal constructor(val statId: Int)

        /**
         * This builder has no setters, and build() hands back the very message it wraps; a
         * protobuf builder can change fields and builds a new message.
         */
        class Builder internal constructor(private val message: CMsgClientStoreUserStatsResponse) {
            fun build() = message
        }

        fun toBuilder() = Builder(this)
    }
}
