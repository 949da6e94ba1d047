package dev.zennobex.tr123.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.NativeBridge

/**
 * Compose-observable mirror of Lara's live status. [poll] runs a frame-synced loop: while
 * the game is live it reads one [LaraStatus] per frame and flips [ThemeState] when the
 * reported skill toggle changes. The weapon id is cached so out-of-range readbacks never
 * change the shown weapon.
 */
object StatusState {
    var status by mutableStateOf<LaraStatus?>(null)

    // last weapon id in 1..8, shown while the current one is out of that range
    private var lastWeapon = 1
    val shownWeapon: Int get() {
        // Reading this updates the cache as a side effect; before any in-range id it returns 1.
        status?.gunType?.takeIf { it in 1..8 }?.let { lastWeapon = it }
        return lastWeapon
    }

    suspend fun poll() {
        // wait for the first frame before polling
        withFrameNanos { }
        while (true) {
            val fresh = if (AppState.inGame)
                // A failing read counts as no status, the same as being out of the game.
                runCatching { LaraStatus.from(NativeBridge.laraStatus()) }.getOrNull()
            else null
            if (fresh != status) status = fresh
            // follow the skill toggle (0 = classic, negative = unknown); only applied
            // while a status could be read
            fresh?.let { if (it.modern >= 0 && ThemeState.classic != (it.modern == 0))
                ThemeState.classic = it.modern == 0 }
            // One iteration per frame; each wait is a suspension point where cancelling the caller
            // stops the loop.
            withFrameNanos { }
        }
    }
}
