/*
 * Reads, checks, imports and exports the single file that holds every save slot. An import goes
 * from a content Uri through validate into write, which backs up any existing file, prunes old
 * backups and swaps in the new data through a temporary file. An export copies the file out
 * unchanged. Each public call returns a status string, and usedSlots supplies the slot counts in
 * it. validate checks only the byte length against HEADER and SLOT.
 */
package dev.zennobex.tr123

import android.content.Context
import android.net.Uri
import java.io.File

/** All save slots live in one file: AppData/Roaming/TRX/<GAME_ID>/savegame.dat
 * (an 8196-byte header followed by 26624-byte slots; a slot whose first 64 bytes
 * are all zero is empty). */
object SaveFiles {
    const val GAME_ID = "76561197960287930"

    fun file(settings: Settings): File =
        File(settings.dataDir, "AppData/Roaming/TRX/$GAME_ID/savegame.dat")

    const val HEADER = 8196
    const val SLOT = 26624
    private const val KEEP_BACKUPS = 5

    /** Slots with any non-zero byte in their first 64. */
    fun usedSlots(data: ByteArray): Int {
        var n = 0
        var off = HEADER
        // Counts only whole slots, so a trailing partial slot is ignored; for example, 8196 +
        // 2×26624 + 100 bytes checks two slots.
        while (off + SLOT <= data.size) {
            if ((0 until 64).any { data[off + it] != 0.toByte() }) n++
            off += SLOT
        }
        return n
    }

    /** Validates before anything touches the real path; null = OK. */
    fun validate(data: ByteArray): String? = when {
        // At least one whole slot is required: 34820 bytes passes, while 34821 leaves a remainder
        // of 1 and fails the second check.
        data.size < HEADER + SLOT -> "Not a Tomb Raider I-III Remastered save file (too small)"
        (data.size - HEADER) % SLOT != 0 -> "Not a Tomb Raider I-III Remastered save file (unexpected size)"
        else -> null
    }

    fun describe(f: File): String =
        if (!f.isFile) "No save file yet"
        else "${usedSlots(f.readBytes())} saves, changed ${
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                .format(java.util.Date(f.lastModified()))
        }"

    /** Backup-then-atomic-replace; keeps the last [KEEP_BACKUPS] timestamped backups. */
    fun write(settings: Settings, data: ByteArray): String {
        // A bad file returns its message before any directory, backup or temp file is created.
        validate(data)?.let { return it }
        val dst = file(settings).also { it.parentFile?.mkdirs() }
        if (dst.isFile) {
            val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                .format(java.util.Date())
            dst.copyTo(File(dst.parentFile, "savegame.dat.bak-$stamp"), overwrite = true)
            // For this fixed-width stamp, name order is time order, so all but the five newest
            // backups are deleted; two writes in the same second share one backup name.
            dst.parentFile?.listFiles { f -> f.name.startsWith("savegame.dat.bak-") }
                ?.sortedByDescending { it.name }?.drop(KEEP_BACKUPS)?.forEach { it.delete() }
        }
        val tmp = File(dst.parentFile, "savegame.dat.tmp")
        tmp.writeBytes(data)
        // If renameTo returns false, the data is written directly to dst and the temp file is
        // removed.
        if (!tmp.renameTo(dst)) { dst.writeBytes(data); tmp.delete() }
        return "Imported ${usedSlots(data)} saves (old file backed up)"
    }

    fun import(context: Context, settings: Settings, uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }?.let { write(settings, it) }
            ?: "Could not read the file"

    fun export(context: Context, settings: Settings, uri: Uri): String {
        val src = file(settings)
        if (!src.isFile) return "No save file to export"
        // use returns Unit, which is non-null, so any completed write yields the success text;
        // only a null stream gives the failure text.
        return context.contentResolver.openOutputStream(uri, "w")?.use { out ->
            out.write(src.readBytes())
        }?.let { "Exported ${usedSlots(src.readBytes())} saves" }
            ?: "Could not write the file"
    }
}
