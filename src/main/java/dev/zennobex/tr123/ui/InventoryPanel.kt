/*
 * Shows the inventory as a row of category tabs above a wrapping grid of item cards, reading items
 * from InventoryState, the current status from StatusState and the game number from ThemeState.
 * InventoryPanel keeps the selected tab and the single expanded card as remembered local state,
 * and passes each visible item to ItemCard with the same game and status. A collapsed card shows a
 * rotating model, a count badge and the title. Tapping it widens it into a row with the count
 * spelled out and, for usable or key items, an action button. actionLabel and countText work out
 * the button label and the count from the item's gun type for the chosen game, compared against
 * the held gun and the ammo array in the status.
 */
package dev.zennobex.tr123.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.NativeBridge

/**
 * A gun whose type matches the held gun toggles between Holster, when the gun status equals
 * GUN_READY, and Draw. Any other gun gives Equip, and a gun type of 0 or below gives Use. For
 * example, gun type 2 while holding gun 2 with a ready gun yields Holster.
 */
fun actionLabel(item: InvItem, game: Int, status: LaraStatus): String =
    when {
        item.gunType(game) > 0 && item.gunType(game) == status.gunType ->
            if (status.gunStatus == InventoryState.GUN_READY) "Holster" else "Draw"
        item.gunType(game) > 0 -> "Equip"
        else -> "Use"
    }

@Composable
fun InventoryPanel() {
    // The tab resets to the weapons tab only when the panel leaves the composition.
    var category by remember { mutableStateOf(InvCategory.WEAPONS) }
    // Holds the objectId of the one expanded card, or null when none is expanded. Because it
    // matches by objectId, items sharing an id expand together.
    var expandedId by remember { mutableStateOf<Int?>(null) }
    val items = InventoryState.items
    // Stats items are removed before the category filter, so no tab ever lists them.
    val shown = items.filter { !it.isStatsItem }
    // The running game's rules, as in the HUD; the theme's game only without one.
    val game = ThemeState.runningGame.takeIf { it in 1..3 } ?: ThemeState.activeGame
    val status = StatusState.status

    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Category tabs
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            for (cat in InvCategory.entries) {
                Column(
                    modifier = Modifier
                        .clickable {
                            // The tick plays only on a real tab change. Clearing expandedId keeps
                            // an expanded id from carrying over to the new tab.
                            if (category != cat) Feedback.tick()
                            category = cat
                            expandedId = null
                        }
                        .alpha(if (cat == category) 1f else 0.5f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    GameText(cat.label, height = 15.dp, fallback = Classic.heading.copy(fontSize = 15.sp))
                    Box(
                        modifier = Modifier
                            .padding(top = 3.dp)
                            .width(26.dp)
                            .height(2.dp)
                            .background(if (cat == category) Classic.torch else Color.Transparent)
                    )
                }
            }
        }

        // Only the grid is replaced by the message, so the tabs stay clickable outside a level.
        if (!AppState.inGame || status == null || !status.inLevel) {
            GameText(
                "Not in a level",
                height = 16.dp, fallback = Classic.body,
                modifier = Modifier.padding(8.dp)
            )
        } else {
            val visible = shown.filter { it.category == category }
            // The message sits above a FlowRow that still composes, with no children.
            if (visible.isEmpty()) {
                GameText("Nothing here", height = 15.dp, fallback = Classic.body, modifier = Modifier.padding(8.dp))
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                for (item in visible) {
                    val isExpanded = expandedId != null && item.objectId == expandedId
                    ItemCard(
                        item = item, game = game, status = status,
                        expanded = isExpanded,
                        onClick = {
                            Feedback.tick()
                            // Toggle: collapse when this card is already the expanded one
                            expandedId = if (expandedId != item.objectId) item.objectId else null
                        }
                    )
                }
            }
        }
    }
}

/**
 * For a gun, the count is the ammo entry indexed by its gun type: a missing index gives null, and
 * a negative value shows as ∞. Other items show their quantity only above 1, so a single item gets
 * no badge. For example, gun type 3 with ammo [0, 5, -1, 12] gives "12", while an ammo array of
 * length 3 gives null.
 */
fun countText(item: InvItem, game: Int, status: LaraStatus): String? {
    val gt = item.gunType(game)
    if (gt > 0) {
        val c = status.ammo.getOrNull(gt) ?: return null
        return if (c < 0) "∞" else c.toString()
    }
    if (item.qty > 1) return item.qty.toString()
    return null
}

@Composable
private fun ItemCard(
    item: InvItem,
    game: Int,
    status: LaraStatus,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val gt = item.gunType(game)
    // The held gun gets a 2dp bronze border, but the expanded torch border takes precedence over
    // it.
    val isHeld = gt > 0 && gt == status.gunType
    val shape = RoundedCornerShape(6.dp)
    // Declared as var so the expanded branch can append its width, click and padding after
    // animateContentSize, which then animates the size change.
    var base = Modifier
        .background(Color.Black.copy(alpha = if (expanded) 0.45f else 0.25f), shape)
        .border(
            width = if (expanded || isHeld) 2.dp else 1.dp,
            color = if (expanded) Classic.torch else if (isHeld) Classic.bronzeLight else Classic.bronze.copy(alpha = 0.5f),
            shape = shape
        )
        .animateContentSize()
    if (!expanded) {
        Column(
            modifier = base.width(108.dp).clickable(onClick = onClick).padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.size(84.dp), contentAlignment = Alignment.Center) {
                val mv = modelView(item)
                // When modelKey returns null, no model is drawn and the box shows only the count
                // badge. The last argument is true for items without a gunName.
                val key = modelKey(game, item.objectId, item.model, item.gunName == null)
                if (key != null) RotatingModel(key, size = 84.dp, yaw0 = mv.yaw, pitch = mv.pitch, objectPitch = mv.objectPitch)
                val txt = countText(item, game, status)
                if (txt != null) {
                    Text(text = txt, style = Classic.body.copy(fontSize = 14.sp, color = Classic.parchment),
                        modifier = Modifier.align(Alignment.BottomEnd))
                }
            }
            Text(text = item.title(game), style = Classic.small.copy(fontSize = 12.sp, color = Classic.parchment),
                textAlign = TextAlign.Center, maxLines = 2)
        }
    } else {
        // The expanded card starts at the collapsed 108dp width and may grow up to 460dp.
        base = base.widthIn(108.dp, 460.dp).clickable(onClick = onClick).padding(8.dp)
        Row(modifier = base, horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            val mv = modelView(item)
            val key = modelKey(game, item.objectId, item.model, item.gunName == null)
            if (key != null) RotatingModel(key, size = 110.dp, yaw0 = mv.yaw, pitch = mv.pitch, objectPitch = mv.objectPitch)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                GameText(item.title(game), height = 19.dp, fallback = Classic.heading)
                val txt = countText(item, game, status)
                if (txt != null) {
                    // The prefix follows the same gun-type test as countText, so guns read as ammo
                    // and everything else as quantity.
                    val prefix = if (item.gunType(game) > 0) "Ammo " else "Quantity "
                    Text(text = prefix + txt, style = Classic.small)
                }
                when {
                    // Usable items go through InventoryState.use. Keys that are not usable instead
                    // pass their objectId to NativeBridge.chooseItem, and any other item gets no
                    // button. Both buttons are disabled when health is 0 or below.
                    item.usable -> {
                        val label = actionLabel(item, game, status)
                        GameButton(label = label, enabled = status.health > 0) { InventoryState.use(item, game, status) }
                    }
                    item.category == InvCategory.KEYS -> {
                        GameButton(label = "Use", enabled = status.health > 0) {
                            Feedback.choose()
                            NativeBridge.chooseItem(item.objectId)
                        }
                        Text("Stand at the lock or slot, then press Use", style = Classic.small)
                    }
                }
            }
        }
    }
}
