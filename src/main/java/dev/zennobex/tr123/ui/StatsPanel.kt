package dev.zennobex.tr123.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.NativeBridge

import kotlinx.coroutines.delay

// Level stats panel: one row per stat, distance in whole metres.
private const val FRAMES_PER_SECOND = 30 // engine frames per second, used to turn frame counts into seconds
private const val UNITS_PER_METRE = 419 // engine distance units per metre

@Composable
fun StatsPanel() {
    // null == "not in a level" (levelStats() slot 0 is not 1 then)
    val stats = remember { mutableStateOf<IntArray?>(null) }
    LaunchedEffect(Unit) {
        while (true) {
            stats.value = if (AppState.inGame) {
                // A failing native read or a slot 0 other than 1 both give null, so the panel
                // shows "Not in a level" rather than stale stats.
                runCatching { NativeBridge.levelStats() }.getOrNull()?.takeIf { it[0] == 1 }
            } else null
            // Polls twice a second; the loop ends when the panel leaves composition and its effect
            // is cancelled.
            delay(500)
        }
    }
    val s = stats.value
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (s == null) {
            GameText("Not in a level", 16.dp, Classic.body)
        } else {
            // Frames are truncated to whole seconds, e.g. 113430 / 30 = 3781 s, shown as
            // "1:03:01"; hours are not wrapped.
            val total = s[1] / FRAMES_PER_SECOND
            val time = "%d:%02d:%02d".format(total / 3600, (total / 60) % 60, total % 60)
            val ph = s[7] / 2.0
            StatRow("Time taken", time)
            StatRow("Secrets found", "${s[6]}")
            StatRow("Kills", "${s[5]}")
            StatRow("Ammo used", "${s[2]}")
            StatRow("Hits", "${s[3]}")
            // Slot 7 counts half packs: 4 shows "2", 3 shows "1.5".
            StatRow("Health packs used", if (s[7] % 2 == 0) "%.0f".format(ph) else "%.1f".format(ph))
            // Integer division drops the remainder, e.g. 1000 units / 419 = 2m.
            StatRow("Distance travelled", "${s[4] / UNITS_PER_METRE}m")
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    // the label takes the remaining width, pushing the value to the right edge
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GameText(label, 17.dp, Classic.body, Modifier.weight(1f))
        GameText(value, 17.dp, Classic.body)
    }
}
