package dev.zennobex.tr123.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import dev.zennobex.tr123.Settings
import dev.zennobex.tr123.steam.SteamAchievements
import dev.zennobex.tr123.steam.SteamSession

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Achievements page: a progress line (unlocked count plus a loading bar) on top, then the
 * list of achievements with their art, name, description, and when they were unlocked here
 * or on Steam.
 */
@Composable
fun AchievementsPanel() {
    val context = LocalContext.current
    // Remembered so Settings is not rebuilt on every recomposition.
    val settings = remember { Settings(context) }

    // Once the page appears: read the local unlocks, watch the data dir and refresh from Steam.
    LaunchedEffect(Unit) {
        SteamSession.init(context)
        SteamAchievements.readLocal(settings.dataDir)
        SteamAchievements.watch(settings.dataDir)
        SteamAchievements.refresh()
    }

    val items = SteamAchievements.achievements
    val unlockedHere = SteamAchievements.localUnlocked
    Column(
        modifier = Modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (items.isEmpty()) {
            // Empty state:
            // 1. While loading, show the fetch indicator.
            // 2. When there is a status, show it as one plain-text line.
            // 3. Otherwise list the local unlocks, or say there are none yet.
            if (SteamAchievements.loading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Classic.torch,
                )
            }
            if (SteamAchievements.status.isNotEmpty()) {
                Text(
                    SteamAchievements.status,
                    style = Classic.small.copy(color = Classic.parchment),
                )
            }
            if (unlockedHere.isNotEmpty()) {
                // No achievement list yet, but some were unlocked here: list them by id.
                SectionTitle("Unlocked here")
                // Sorted so the id list does not depend on the set's iteration order.
                unlockedHere.sorted().forEach { id ->
                    Text(id, style = Classic.body)
                }
            } else if (!SteamAchievements.loading) {
                // Nothing unlocked and nothing loading.
                GameText("No achievements yet", 16.dp, Classic.body)
            }
        } else {
            // Each achievement counts once, even if it is unlocked both on Steam and here.
            val done = items.count { it.unlockedOnSteam || it.apiName in unlockedHere }
            // Progress header:
            // 1. "Unlocked" title on the left.
            // 2. "n / total" counter on the right.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                GameText("Unlocked", 17.dp, Classic.heading, Modifier.weight(1f))
                GameText("$done / ${items.size}", 17.dp, Classic.heading)
            }
            if (SteamAchievements.loading) {
                // Indeterminate bar while loading.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = Classic.torch,
                )
            }
            if (SteamAchievements.status.isNotEmpty()) {
                // Status line below the progress header.
                Text(
                    SteamAchievements.status,
                    style = Classic.small.copy(color = Classic.parchment),
                )
            }
            val pending = SteamAchievements.pending.size
            // The hint only appears while sync is off, because with sync on the pending unlocks
            // are meant to be sent without user action.
            if (pending > 0 && !settings.achievementSync) {
                Text(
                    "$pending unlocked here but not on Steam. Turn on Steam sync in Options to send them.",
                    style = Classic.small,
                )
            }
            // Sort: unlocked first, then most recently unlocked. Locked achievements still appear.
            items.sortedWith(
                compareByDescending<SteamAchievements.Achievement> { it.unlockedOnSteam || it.apiName in unlockedHere }
                    .thenByDescending { it.steamUnlockTime }
            ).forEach { AchievementRow(it, it.apiName in unlockedHere) }
        }
    }
}

@Composable
private fun AchievementRow(a: SteamAchievements.Achievement, unlockedHere: Boolean) {
    val unlocked = a.unlockedOnSteam || unlockedHere
    // Hidden achievements keep their name and description concealed until unlocked here or on
    // Steam.
    val hiddenAndLocked = a.hidden && !unlocked
    // Achievement row:
    // 1. Dark stone card behind each achievement.
    // 2. Icon to the left, text column filling the rest horizontally.
    Row(
        Modifier.fillMaxWidth().background(Classic.stoneDark.copy(alpha = 0.55f), RoundedCornerShape(6.dp)).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The url depends on the unlocked state, so the art changes once an achievement is
        // unlocked.
        val icon = achievementIcon(a.iconUrl(unlocked))
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Classic.stone)
                .alpha(if (unlocked) 1f else 0.6f),
            contentAlignment = Alignment.TopStart,
        ) {
            // While the icon is null, only the stone background is drawn.
            if (icon != null) Image(icon, null, modifier = Modifier.size(48.dp))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // Title:
            // 1. Bronze when unlocked.
            // 2. Parchment when locked.
            Text(
                text = if (hiddenAndLocked) "Hidden achievement" else a.name.ifEmpty { a.apiName },
                style = Classic.body.copy(color = if (unlocked) Classic.bronzeLight else Classic.parchment),
            )
            if (!hiddenAndLocked && a.description.isNotEmpty()) {
                Text(
                    a.description,
                    style = Classic.small,
                )
            }
            // Bottom line:
            // 1. "Unlocked <date>" for Steam-confirmed entries.
            // 2. "Unlocked here, not on Steam yet" for locally-recorded entries.
            // 3. Skipped for locked achievements.
            val line = when {
                // Steam is checked first, so an achievement unlocked both on Steam and here shows
                // its Steam date rather than the local-only line.
                a.unlockedOnSteam -> "Unlocked " + DateFormat
                    .getDateInstance(DateFormat.MEDIUM)
                    .format(Date(a.steamUnlockTime * 1000L))
                unlockedHere -> "Unlocked here, not on Steam yet"
                else -> null
            }
            if (line != null) {
                Text(
                    line,
                    style = Classic.small.copy(color = Classic.torch),
                )
            }
        }
    }
}

@Composable
private fun achievementIcon(url: String): ImageBitmap? {
    val context = LocalContext.current
    // Keyed on url, so a new url (for example when the row flips between locked and unlocked)
    // restarts the load; the value stays null until the load returns.
    return produceState<ImageBitmap?>(null, url) {
        // The load runs on the IO dispatcher so reading the icon never blocks the UI thread.
        value = withContext(Dispatchers.IO) { AchievementIcons.load(context, url) }
    }.value
}
