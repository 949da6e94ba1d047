package dev.zennobex.tr123.ui

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import dev.zennobex.tr123.NativeBridge
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads the game's bitmap fonts lazily, per game, from the install (through the
 * native font loader). Retail and classic variants load separately and follow the
 * user's theme toggle (see ThemeState). Loading runs off the UI thread and is
 * published to a Compose-observed map, so text recomposes once its font is ready.
 *
 * Failures are rate-limited: a null result starts a cooldown instead of marking the
 * font as permanently missing or retrying every frame.
 */
object GameFonts {
    private val fonts = mutableStateMapOf<Int, GameFont>()
    private val loading = Collections.synchronizedSet(mutableSetOf<Int>())
    // Last time a variant (game, classic) failed to load. Retried after a
    // cooldown so a transient miss self-heals without a retry every frame.
    private val failures = ConcurrentHashMap<Int, Long>()
    // Root directory of the game install; nothing loads while it is empty. Observable, and every
    // write counts as a change, so the launcher checks the install again when a folder is set.
    var installDir by mutableStateOf("", neverEqualPolicy())

    fun get(game: Int): GameFont? {
        val classic = ThemeState.classic
        // Two slots per game: game 3 maps to 6 (retail) and 7 (classic), so fonts[game * 2] is
        // always the retail variant.
        val key = game * 2 + if (classic) 1 else 0
        fonts[key]?.let { return it }
        // A failure in the last 5 s, or a load already in flight, skips starting another thread.
        // The add call claims the key atomically and returns false if it is already claimed.
        val now = SystemClock.elapsedRealtime()
        // Until the requested variant is ready, fall back to the retail font.
        if (installDir.isEmpty() ||
            now - (failures[key] ?: 0L) < 5_000L ||
            !loading.add(key)) return fonts[game * 2]
        Thread {
            val loaded = load(game, classic)
            if (loaded != null) {
                fonts[key] = loaded
            } else {
                // Only a failure releases the claim, so the next call after the cooldown can
                // retry. On success the key stays claimed, and fonts[key] answers first.
                failures[key] = SystemClock.elapsedRealtime()
                loading.remove(key)
            }
        }.start()
        // Null while the retail font itself is still loading or missing.
        return fonts[game * 2]
    }

    /**
     * Decodes the font page and glyph table through the native bridge.
     * Returns null on any failure, which triggers the retry cooldown.
     */
    private fun load(game: Int, classic: Boolean): GameFont? {
        val fileName = if (classic) "FONT0_OG.DDS" else "FONT0.DDS"
        val path = File(installDir, "$game/TEX/$fileName").absolutePath
        val buf = ByteBuffer.allocateDirect(PAGE_CAP).order(ByteOrder.nativeOrder())
        val gc = runCatching { NativeBridge.loadFont(path, buf) }.getOrNull() ?: return null
        // Header: page width, page height, glyph count; then 6 ints per glyph.
        val width = gc[0]
        val height = gc[1]
        val count = gc[2]
        // Rejects pages above PAGE_CAP: 1024 x 1024 fits exactly, 2048 x 1024 does not.
        if (width * height * 4 > buf.capacity()) return null
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        buf.rewind()
        bmp.copyPixelsFromBuffer(buf)
        val map = HashMap<Char, GlyphRect>()
        for (i in 0 until count) {
            // Glyph entries start after the 3-int header: the code is at b + 3, then five
            // GlyphRect ints follow.
            val b = i * 6
            map[gc[b + 3].toChar()] = GlyphRect(gc[b + 4], gc[b + 5], gc[b + 6], gc[b + 7], gc[b + 8])
        }
        if (map.isEmpty()) return null
        return GameFont(bmp.asImageBitmap(), map)
    }

    // 1024² RGBA = 4 MB: the largest font page accepted.
    private const val PAGE_CAP = 1024 * 1024 * 4
}
