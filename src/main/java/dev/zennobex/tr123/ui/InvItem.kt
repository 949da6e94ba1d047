/*
 * Holds one inventory row parsed from a pipe-separated string and derives the UI data from its
 * string_id and ring. parse builds the item, and base strips the "_OPTION" suffix. Category,
 * weapon name, usability and title all work from base and ring. gunType looks the weapon up in the
 * companion's per-game slot lists, while title picks per-game wording with the game clamped to
 * 1..3.
 */
package dev.zennobex.tr123.ui

/** One entry of the inventory snapshot. */
data class InvItem(
    val ring: Int,            // inventory ring; 1 is the keys ring
    val objectId: Int,
    val qty: Int,
    val name: String,         // the string_id, e.g. "KEY1_OPTION"
    val model: String,        // model name
    val ringPitch: Int = 0,
    val itemPitch: Int = 0,
    val itemYaw: Int = 0
) {
    /** UI name without the menu suffix: "MAGNUM_AMMO", "KEY1", … */
    val base: String get() = name.removeSuffix("_OPTION")

    val isAmmo: Boolean get() = base.endsWith("_AMMO")

    /** The base string_id if this row is a drawable weapon, else null. */
    val gunName: String?
        get() = base.takeIf { ring == 0 && it in gunBases }

    /**
     * The keys ring is tested first, so a ring-1 entry is KEYS even if its name ends in "_AMMO".
     * Ammo counts as WEAPONS on any ring, but a gun only does on ring 0, through gunName.
     */
    val category: InvCategory
        get() = when {
            ring == 1 -> InvCategory.KEYS
            gunName != null || isAmmo -> InvCategory.WEAPONS
            else -> InvCategory.OTHER
        }

    /** Draw slot of this weapon on the given game, 0 = not a weapon there. */
    fun gunType(game: Int): Int {
        val n = gunName ?: return 0
        // indexOf gives -1 when the gun is missing from that game's list, and takeIf turns that
        // into 0, as it does for a game with no list. For example, "GRENADE" on game 2 gives -1
        // and then 0, while on game 3 it gives slot 7.
        return gunTypes[game]?.indexOf(n)?.takeIf { it > 0 } ?: 0
    }

    val isMedi: Boolean get() = base == "MEDI" || base == "BIGMEDI"
    val isStatsItem: Boolean get() = base == "MAP"
    val usable: Boolean
        get() = ring == 0 &&
            (gunName != null || base == "MEDI" || base == "BIGMEDI" ||
                base == "FLAREBOX" || base == "FLARES" || base == "FLARE")

    /** Per-game display title. */
    fun title(game: Int): String {
        // Clamping keeps the listOf(...)[n - 1] lookups in range, so game 0 takes the first entry
        // and game 5 takes the third.
        val n = game.coerceIn(1, 3)
        return when (base) {
            "MAGNUM" -> listOf("Magnums", "Automatic Pistols", "Desert Eagle")[n - 1]
            "UZI" -> "Uzis"
            "UZI_AMMO" -> "Uzi Clips"
            "GUN" -> "Pistols"
            "GUN_AMMO" -> "Pistol Clips"
            "MAG_AMMO" -> listOf("Magnum Clips", "Automatic Pistol Clips",
                "Desert Eagle Clips")[n - 1]
            "SHOTGUN" -> "Shotgun"
            "SG_AMMO" -> "Shotgun Shells"
            "M16" -> listOf("M16", "M16", "MP5")[n - 1]
            "M16_AMMO" -> listOf("M16 Clips", "M16 Clips", "MP5 Clips")[n - 1]
            "ROCKET" -> listOf("Rocket Launcher", "Grenade Launcher",
                "Rocket Launcher")[n - 1]
            "ROCKET_AMMO" -> listOf("Rockets", "Grenades", "Rockets")[n - 1]
            "GRENADE" -> "Grenade Launcher"
            "GRENADE_AMMO" -> "Grenades"
            "HARPOON" -> "Harpoon Gun"
            "HARPOON_AMMO" -> "Harpoons"
            "FLARES", "FLARE" -> "Flares"
            "FLAREBOX" -> "Flares"
            "MAP" -> listOf("Compass", "Stopwatch", "Statistics")[n - 1]
            "SAVEGAME_CRYSTAL" -> "Save Crystal"
            "LEADBAR" -> "Lead Bar"
            "MEDI" -> "Small Medi Pack"
            "BIGMEDI" -> "Large Medi Pack"
            "SCION" -> "Scion"
            else -> {
                // Anchored at the start, this captures the family and only one digit, so "KEY12"
                // becomes "Key 1". "ICON_PICKUP2" matches only through the last alternative,
                // because "PICKUP" is not at the start.
                val m = Regex("""^(KEY|PUZZLE|PICKUP|ICON_PICKUP)(\d)""")
                    .find(base)
                // With no match, the name is title-cased word by word, so "SAVE_CRYSTAL" becomes
                // "Save Crystal".
                if (m != null) {
                    val (family, idx) = m.destructured
                    // For ICON_PICKUP, indexes 1 to 4 pick a named artefact, and any other digit
                    // falls back to "Artefact".
                    when (family) {
                        "KEY" -> "Key $idx"
                        "PUZZLE" -> "Puzzle $idx"
                        "PICKUP" -> "Pickup $idx"
                        // ICON_PICKUP: artefact by index
                        else -> listOf("Infada Stone", "Element 115", "Eye of Isis",
                            "Ora Dagger").getOrElse(idx.toInt() - 1) { "Artefact" }
                    }
                } else base.lowercase()
                    .split('_')
                    .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
            }
        }
    }

    companion object {
        private val gunBases =
            setOf("GUN", "SHOTGUN", "MAGNUM", "UZI", "HARPOON", "M16", "ROCKET", "GRENADE")

        // Draw slots per game. Index = slot; 0 means not drawable on that game.
        private val gunTypes = mapOf(
            1 to listOf("", "GUN", "MAGNUM", "UZI", "SHOTGUN"),
            2 to listOf("", "GUN", "MAGNUM", "UZI", "SHOTGUN", "M16", "ROCKET", "HARPOON"),
            3 to listOf(
                "", "GUN", "MAGNUM", "UZI", "SHOTGUN", "M16", "ROCKET", "GRENADE", "HARPOON"
            )
        )

        /**
         * Returns null on fewer than five fields or a non-integer ring or objectId. A bad qty or a
         * missing or bad pitch or yaw field becomes 0, so "0|12|x|KEY1_OPTION|m" parses with qty
         * 0.
         */
        fun parse(row: String): InvItem? {
            val f = row.split('|')
            if (f.size < 5) return null
            return InvItem(
                ring = f[0].toIntOrNull() ?: return null,
                objectId = f[1].toIntOrNull() ?: return null,
                qty = f[2].toIntOrNull() ?: 0,
                name = f[3],
                model = f[4],
                ringPitch = f.getOrNull(5)?.toIntOrNull() ?: 0,
                itemPitch = f.getOrNull(6)?.toIntOrNull() ?: 0,
                itemYaw = f.getOrNull(7)?.toIntOrNull() ?: 0
            )
        }
    }
}
