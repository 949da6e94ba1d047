/*
 * Loads item models through NativeBridge on demand and caches their handles by key string.
 * handle() returns a cached handle, or starts one background load and returns null until that
 * thread stores a result; the Compose state map lets readers pick up that result later.
 */
package dev.zennobex.tr123.ui

import androidx.compose.runtime.mutableStateMapOf
import dev.zennobex.tr123.NativeBridge
import java.io.File

/** Lazily loads and caches item models through the bridge on a background thread.
 *  A failed key caches -1 so it never retries.
 */
internal object Models {
    private val handles = mutableStateMapOf<String, Int>()
    /**
     * Keys stay here after their load finishes, so each key starts at most one load.
     */
    private val loading = LinkedHashSet<String>()

    /** Whether the key has a definitive failed load. */
    fun failed(key: String): Boolean = handles[key] == -1

    fun handle(relative: String): Int? {
        // A stored -1 marks a failure and yields null without retrying.
        handles[relative]?.let { return if (it >= 0) it else null }
        val dir = GameFonts.installDir
        // An empty install dir returns before marking the key, so a later call can still start the
        // load.
        if (dir.isEmpty() || !loading.add(relative)) return null
        Thread {
            // Any exception from the load is cached as -1 (failure)
            val h =
                runCatching {
                    when {
                        relative.startsWith("classic:") -> {
                            // Limit 4 keeps colons in the last part, so "classic:3:7:a:b" passes
                            // 3, "a:b" and 7.
                            val p = relative.split(':', limit = 4)
                            NativeBridge.loadClassicModel(dir, p[1].toInt(), p[3], p[2].toInt())
                        }
                        relative.startsWith("aligned:") -> {
                            val p = relative.split(':', limit = 5)
                            NativeBridge.loadAlignedModel(
                                File(dir, p[4]).absolutePath,
                                File(dir, p[4].substringBefore('/')).absolutePath,
                                dir,
                                p[1].toInt(),
                                p[3],
                                p[2].toInt(),
                            )
                        }
                        else ->
                            NativeBridge.loadModel(
                                File(dir, relative).absolutePath,
                                File(dir, relative.substringBefore('/')).absolutePath,
                            )
                    }
                }
                    .getOrDefault(-1)
            // Bad numbers in the key throw inside runCatching and are stored as -1.
            handles[relative] = h
        }.start()
        return null
    }
}
