package dev.zennobex.tr123.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.NativeBridge
import kotlinx.coroutines.delay

/**
 * Live inventory store, polled from the native bridge while in a level.
 */
object InventoryState {
    // gun_status value of a drawn weapon
    const val GUN_READY = 4

    // Ignore the snapshot until this long after entering a level.
    private const val SETTLE_MS = 1_500L
    private var levelSince = 0L

    var items: List<InvItem> by mutableStateOf(emptyList())

    /** Current level filename. */
    var levelFile: String by mutableStateOf("")

    suspend fun poll() {
        while (true) {
            val inLevel = AppState.inGame && StatusState.status?.inLevel == true
            val now = System.currentTimeMillis()
            // 0 means "not in a level", so every level entry restarts the 1.5 s settle wait.
            if (!inLevel) levelSince = 0L
            else if (levelSince == 0L) levelSince = now
            val settled = inLevel && now - levelSince > SETTLE_MS
            items = if (settled) {
                // A failing bridge call yields an empty inventory for this tick instead of ending
                // the loop.
                runCatching {
                    NativeBridge.inventory().mapNotNull { InvItem.parse(it) }
                }.getOrDefault(emptyList())
            } else emptyList()
            if (settled) {
                runCatching { NativeBridge.levelFile(ThemeState.runningGame) }
                    .getOrNull()?.let { if (it != levelFile) levelFile = it }
            }
            // The loop never returns and ends only when its coroutine is cancelled.
            delay(300)
        }
    }

    /** The inventory weapon carrying this gun slot, if owned. */
    fun weapon(game: Int, gunType: Int): InvItem? =
        items.firstOrNull { it.gunType(game) == gunType && gunType > 0 }

    /** HUD button behaviour: holstered → draw; drawn → holster. */
    fun drawOrHolster(game: Int, status: LaraStatus) {
        // Slot 0 never matches, so non-weapons and an empty gun slot do nothing here.
        val item = weapon(game, status.gunType) ?: return
        Feedback.choose()
        if (status.gunStatus == GUN_READY) NativeBridge.holster()
        else NativeBridge.useItem(item.objectId)
    }

    /** The current gun's item toggles draw/holster, anything else is used. */
    fun use(item: InvItem, game: Int, status: LaraStatus) {
        val gt = item.gunType(game)
        // Requiring gt > 0 keeps a non-weapon from toggling when no gun slot is set (gunType 0).
        if (gt > 0 && gt == status.gunType) drawOrHolster(game, status)
        else { Feedback.choose(); NativeBridge.useItem(item.objectId) }
    }
}
