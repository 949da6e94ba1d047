// Stand-in for JavaSteam's UserStatsCallback and its achievement-block and stat entries, backed by
// the local Steam stand-in: an account's stats of an app, with the app's schema.
package `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback

import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.types.KeyValue

class UserStatsCallback internal constructor(
    val result: EResult,
    /** CRC32 of the account's stats file as it is now; a store must send it back. */
    val crcStats: Int,
    val achievementBlocks: List<AchievementBlocks>,
    val stats: List<Stats>,
    val schemaKeyValues: KeyValue?,
)

/** One achievement stat: the unlock time (Unix seconds, 0 = locked) of each of its 32 bits. */
class AchievementBlocks internal constructor(val achievementId: Int, val unlockTime: List<Int>)

class Stats internal constructor(val statId: Int, val statValue: Int)
