package dev.zennobex.tr123.ui

/** Lara's status read from an int array: game id, in-level flag, health, air, air cap,
 *  sprint, gun type, ammo slots, gun status and the modern flag. */
data class LaraStatus(
    val game: Int,
    val inLevel: Boolean,
    val health: Int,
    val air: Int,
    val airMax: Int,
    val sprint: Int,
    val gunType: Int,
    /** Nine ammo slots taken from words 7..14; slot 0 is always `-1`. */
    val ammo: List<Int>,
    /** Word 15, or 0 when the array is shorter. */
    val gunStatus: Int,
    /** Word 16, or -1 when the array is shorter. */
    val modern: Int,
) {
    companion object {
        fun from(v: IntArray) = LaraStatus(
            game = v[0], inLevel = v[1] != 0, health = v[2], air = v[3], airMax = v[4],
            sprint = v[5], gunType = v[6],
            ammo = (0..8).map { if (it != 0) v[6 + it] else -1 },
            gunStatus = if (v.size > 15) v[15] else 0,
            modern = if (v.size > 16) v[16] else -1)
    }
}
