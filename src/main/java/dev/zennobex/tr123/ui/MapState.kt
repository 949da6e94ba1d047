package dev.zennobex.tr123.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.NativeBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Map state: polls Lara's state once per frame and only reloads the level geometry
 *  when (game, level, room count) changes. */
object MapState {
    /** Lara's state as reported by the engine, or null when not in game. */
    var lara by mutableStateOf<IntArray?>(null)

    /** The loaded level's room geometry, rebuilt only on room-count/level/game change. */
    var map by mutableStateOf<LevelMap?>(null)

    /** Engine items currently present on the level. */
    var items by mutableStateOf<List<MapItem>>(emptyList())

    /** Level secrets (loaded on level change) and the engine's found-secret flags. */
    var secrets by mutableStateOf<List<MapSecret>>(emptyList())
    var secretFlags by mutableIntStateOf(0)
    private var secretsFor = ""

    var zoom by mutableFloatStateOf(1f)
    var pan by mutableStateOf(Offset.Zero)
    var follow by mutableStateOf(true)

    /** The rendered map backdrop. */
    var image by mutableStateOf<MapImage?>(null)
    /** Isometric view; `false` = top-down. */
    var iso by mutableStateOf(false)
    /** Slice Y offset relative to Lara's floor; 0 = Lara's current floor. */
    var floorOffset by mutableIntStateOf(0)

    private var game = 0
    /**
     * -1 matches no real level, so the first in-game poll always loads.
     */
    private var level = -1
    private var roomCount = 0
    private var itemPoll = 0

    /** ~4 Hz: re-renders the backdrop slice at Lara's room-floor Y + offset. */
    suspend fun renderLoop() {
        while (true) {
            val l = lara
            val file = InventoryState.levelFile
            val g = ThemeState.runningGame
            if (l != null && file.isNotEmpty() && g in 1..3) {
                val key = "$g:$file"
                // The key is set before reading, so a failed read leaves an empty list and is not
                // retried for the same game and file.
                if (secretsFor != key) {
                    secretsFor = key
                    // Reading the level's secrets is slow — keep it off the main loop.
                    val sd = withContext(Dispatchers.Default) {
                        runCatching { NativeBridge.levelSecrets(GameFonts.installDir, g, file) }.getOrNull() ?: intArrayOf()
                    }
                    // Four ints per secret; a trailing partial group is ignored, e.g. 10 ints give
                    // 2 secrets.
                    secrets = (0 until sd.size / 4).map { MapSecret(sd[it * 4], sd[it * 4 + 1], sd[it * 4 + 2], sd[it * 4 + 3]) }
                }
                // Engine stat 8 holds the found-secret flags.
                runCatching { NativeBridge.levelStats() }.getOrNull()
                    ?.let { st -> if (st.size > 8 && st[0] == 1) secretFlags = st[8] }
                // Captured once so the image records the mode it was actually rendered in, even if
                // iso flips during the render.
                val wantIso = iso
                // The backdrop render also runs off the main loop.
                val px = withContext(Dispatchers.Default) {
                    runCatching {
                        NativeBridge.renderLevelMap(GameFonts.installDir, g, file, l[2], l[3] + floorOffset, l[4], wantIso)
                    }.getOrNull()
                }
                // Layout: px[0] is width (also row stride), px[1] height, px[2..5] fixed-point
                // scales, pixels from index 6; e.g. px[2] = 150 gives 1.5f. On failure, an image
                // from the other view mode is dropped rather than shown.
                if (px != null && px.size > 6) {
                    val size = px[0]
                    image = MapImage(
                        Bitmap.createBitmap(px, 6, size, size, px[1], Bitmap.Config.ARGB_8888).asImageBitmap(),
                        px[2] / 100f, px[3] / 100f,
                        px[4] / 1000f, px[5] / 1_000_000f,
                        l[3] + floorOffset, wantIso
                    )
                } else if (image?.iso != wantIso) image = null
            }
            delay(250)
        }
    }

    /** Rebuild the renderer-free geometry model. Room parsing runs on the Default
     *  dispatcher and only the finished model is published back. */
    private suspend fun load() {
        // Read once so the whole rebuild uses a single room count.
        val n = roomCount
        map = withContext(Dispatchers.Default) {
            LevelMap.build(
                (0 until n).mapNotNull { r ->
                    runCatching { RoomGeometry.from(NativeBridge.room(r)) }.getOrNull()
                }
            )
        }
    }

    /** Level items: reloaded on level change and every 60 polls. */
    private fun loadItems() {
        val d = runCatching { NativeBridge.mapItems() }.getOrNull() ?: return
        // Seven ints per item; indices 1 and 6 are not used.
        items = (0 until d.size / 7).map { MapItem(d[it * 7], d[it * 7 + 2], d[it * 7 + 3], d[it * 7 + 4], d[it * 7 + 5]) }
    }

    /** Per-frame driver. */
    suspend fun poll() {
        while (true) {
            withFrameNanos { }
            val v = if (AppState.inGame) runCatching { NativeBridge.mapState() }.getOrNull() else null
            if (v != null && v[0] == 1) {
                val g = ThemeState.runningGame
                // map == null forces a reload after leaving the game, which clears map.
                if (g != game || v[1] != level || v[7] != roomCount || map == null) {
                    game = g; level = v[1]; roomCount = v[7]
                    load()
                    loadItems()
                }
                // At 60 fps this refreshes items about once per second.
                if (++itemPoll % 60 == 0) loadItems()
                // Publishing only on change avoids triggering recomposition on every frame.
                if (!v.contentEquals(lara)) lara = v
            } else {
                lara = null
                if (!AppState.inGame) { map = null; level = -1 }   // keep geometry while paused
            }
        }
    }
}
