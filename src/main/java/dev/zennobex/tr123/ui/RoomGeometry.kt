package dev.zennobex.tr123.ui

/** A room's position, size in sectors ([xs] by [zs]) and per-sector [floors] values,
 *  stored x-major. */
class RoomGeometry(
    val x: Int,
    val y: Int,
    val z: Int,
    val xs: Int,
    val zs: Int,
    val floors: IntArray
) {
    /** The floor value at sector ([xi], [zi]), or [Int.MIN_VALUE] outside the room. */
    fun floor(xi: Int, zi: Int): Int =
        if (xi < 0 || xi >= xs || zi < 0 || zi >= zs) Int.MIN_VALUE else floors[xi * zs + zi]

    companion object {
        /** Parses `[x, y, z, xs, zs, floors...]`; null when the array is too short. */
        fun from(v: IntArray): RoomGeometry? {
            if (v.size < 5) return null
            val xs = v[3]
            val zs = v[4]
            val end = xs * zs + 5
            if (v.size < end) return null
            return RoomGeometry(x = v[0], y = v[1], z = v[2], xs = xs, zs = zs,
                floors = v.copyOfRange(5, end))
        }
    }
}
