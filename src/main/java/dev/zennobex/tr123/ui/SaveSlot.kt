package dev.zennobex.tr123.ui

/** One row of the native save slot listing: "slot|used|number|level|timer|levelName". */
data class SaveSlot(
    val slot: Int,
    val used: Boolean,
    val number: Int,
    val level: Int,
    val timer: Int,     // game ticks (30/sec)
    val levelName: String,
) {
    /**
     * Ticks become H:MM:SS with uncapped hours; 111600 ticks is 3720 s, shown as "1:02:00".
     */
    val time: String get() {
        val s = timer / 30
        return "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    }
    val title: String get() = levelName.ifEmpty { "Level $level" }

    companion object {
        fun parse(row: String): SaveSlot? {
            // The level name is the last field and may itself contain '|'.
            val p = row.split('|', limit = 6)
            if (p.size < 6) return null
            // Non-numeric fields throw from toInt instead of returning null.
            return SaveSlot(
                slot = p[0].toInt(),
                used = p[1] == "1",
                number = p[2].toInt(),
                level = p[3].toInt(),
                timer = p[4].toInt(),
                levelName = p[5],
            )
        }
    }
}
