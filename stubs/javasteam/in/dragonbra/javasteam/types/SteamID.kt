// Stand-in for JavaSteam's SteamID (backed by the local Steam stand-in): a 64-bit Steam id as the
// stand-in's accounts carry it.
package `in`.dragonbra.javasteam.types

class SteamID(private val steamId: Long) {
    fun convertToUInt64(): Long = steamId

    override fun equals(other: Any?) = other is SteamID && other.steamId == steamId
    override fun hashCode() = steamId.hashCode()
    override fun toString() = java.lang.Long.toUnsignedString(steamId)
}
