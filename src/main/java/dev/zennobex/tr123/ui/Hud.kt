/*
 * Draws the bottom in-level HUD: weapon and medikit 3D models, ammo digits and gradient meters.
 * HudStrip reads StatusState.status and InventoryState. For each model it resolves a path and key
 * with weaponModelPath and modelKey, and picks a pose with modelView or medikitView. RotatingModel
 * then renders that pose through NativeBridge into a reused Bitmap. Most pose and key choices
 * branch on ThemeState.classic, and taps route back into InventoryState to draw, holster or use
 * items.
 */
package dev.zennobex.tr123.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zennobex.tr123.NativeBridge
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Rounded constants used by the pose tables below. PI here shadows kotlin.math.PI inside this
 * file, which is why exact values are written as kotlin.math.PI.
 */
private const val HALF_PI = 1.5708f
private const val PI = 3.1416f

// Weapon model name per game, indexed by gun type.
private val weaponModels = mapOf(
    1 to listOf("", "GUN", "MAGNUM", "UZI", "SHOTGUN"),
    2 to listOf("", "GUN", "MAGNUM", "UZI", "SHOTGUN", "M16", "ROCKET", "HARPOON"),
    3 to listOf("", "GUN", "MAGNUM", "UZI", "SHOTGUN", "M16", "ROCKET", "GRENADE", "HARPOON")
)

/**
 * Returns null for an unknown game, a type past the list, or index 0, whose empty name becomes
 * null. Example: game 2, type 6 → "2/ITEM/ROCKET_OPTION.TRM".
 */
internal fun weaponModelPath(game: Int, type: Int): String? {
    val name = weaponModels[game]?.getOrNull(type)?.ifEmpty { null } ?: return null
    return "$game/ITEM/${name}_OPTION.TRM"
}

/**
 * Example: 16384 units × TR_ANGLE ≈ 1.5708 rad, a quarter turn.
 */
private const val TR_ANGLE = (kotlin.math.PI / 32768).toFloat()   // engine angle unit: 2*pi/65536 radians

// Modern-theme weapon poses, keyed by model name or "game:name" for per-game overrides.
private val modernWeaponViews = mapOf(
    "GUN" to ModelView(PI * 1.5f, 0.3f, PI),
    "1:GUN" to ModelView(PI, 0.3f, PI),
    "SHOTGUN" to ModelView(0f, 0.3f, PI),
    "MAGNUM" to ModelView(PI * 1.5f, 0.3f, PI),
    "1:MAGNUM" to ModelView(PI, 0.3f, PI),
    "3:MAGNUM" to ModelView(PI * 1.5f, 0.3f, -HALF_PI),
    "UZI" to ModelView(PI * 1.5f, 0.3f, HALF_PI),
    "HARPOON" to ModelView(PI * 1.5f, 0.3f, PI),
    "M16" to ModelView(PI * 1.5f, 0.3f, PI),
    "3:M16" to ModelView(PI, 0.3f, HALF_PI),
    "ROCKET" to ModelView(0f, 0.3f, PI),
    "GRENADE" to ModelView(0f, 0.3f, PI)
)

// Fixed medikit poses for the classic and modern themes.
internal fun medikitView(big: Boolean): ModelView =
    when {
        // The classic checks must come first, because a big medikit on the modern theme takes a
        // different pose.
        ThemeState.classic && big -> ModelView(PI, 0.2f, 0f)
        ThemeState.classic -> ModelView(PI, 0.3f, 1.2f)
        big -> ModelView(PI, 0.38f, 0f)
        else -> ModelView(0f, 0.9f, 0f)
    }

/**
 * On the modern theme without modernFixed, a table pose wins, looking up "game:base" before plain
 * base. Example: MAGNUM in game 3 gets objectPitch −π/2, while game 2 falls back to "MAGNUM". If
 * no table entry matches, the item's own engine angles are used. A null item, or modern with
 * modernFixed, gets the default arguments.
 */
internal fun modelView(
    item: InvItem?,
    modernYaw: Float = 0.6f,
    modernPitch: Float = 0.38f,
    modernFixed: Boolean = false
): ModelView {
    val classic = ThemeState.classic
    if (item != null && !classic && !modernFixed) {
        // The running game is used only when it is 1..3; otherwise the active game is used.
        val game = ThemeState.runningGame?.takeIf { it in 1..3 } ?: ThemeState.activeGame
        (modernWeaponViews["$game:${item.base}"] ?: modernWeaponViews[item.base])?.let { return it }
    }
    // Otherwise pose the item from its own engine angles.
    return if (item != null && (classic || !modernFixed))
        // Yaw is mirrored around π. Example: itemYaw 16384 → π − π/2 ≈ 1.571. Ring and item pitch
        // are negated.
        ModelView(
            kotlin.math.PI.toFloat() - item.itemYaw * TR_ANGLE,
            -item.ringPitch * TR_ANGLE,
            -item.itemPitch * TR_ANGLE
        )
    else ModelView(modernYaw, modernPitch, 0f)
}

/** Resolves the model key: the level's original mesh on the classic theme, else
 * the aligned or plain modern model. Returns null when there is no model. */
internal fun modelKey(game: Int, objectId: Int, modern: String?, aligned: Boolean = true): String? {
    // An empty level file disables both the classic and the aligned keys, leaving only the plain
    // modern path.
    val level = InventoryState.levelFile
    if (ThemeState.classic) {
        val original = "classic:$game:$objectId:$level"
        // A classic key that Models.failed reports is skipped, so the modern model is tried
        // instead.
        if (level.isNotEmpty() && objectId > 0 && !Models.failed(original)) return original
    }
    // An empty or null modern path ends with null.
    modern?.takeIf(String::isNotEmpty)?.let {
        if (aligned && level.isNotEmpty() && objectId > 0) {
            // Example: game 2, object 5 → "aligned:2:5:<level>:<path>". It falls back to the plain
            // path once failed.
            val alignedKey = "aligned:$game:$objectId:$level:$it"
            if (!Models.failed(alignedKey)) return alignedKey
        }
        return it
    }
    return null
}

/** Renders a model through the native renderer into a bitmap. With [spin] it
 * re-renders every 33 ms while turning; otherwise it draws a single frame. An
 * unknown model leaves an empty box of [size]. */
@Composable
internal fun RotatingModel(
    relative: String,
    size: Dp,
    modifier: Modifier = Modifier,
    dim: Boolean = false,
    spin: Boolean = true,
    // Starting pose of the model.
    yaw0: Float = 0.6f,
    pitch: Float = 0.38f,
    objectPitch: Float = 0f
) {
    // An unresolved key still takes up a box of the requested size, so the layout does not shift.
    val handle = Models.handle(relative) ?: run { Box(modifier.size(size)); return }
    val density = LocalDensity.current
    // Render size in pixels, clamped to 32..384.
    val px = with(density) { size.toPx().roundToInt() }.coerceIn(32, 384)
    // Four bytes per pixel for the native renderer to fill. Keyed on px, so a size change
    // reallocates both the buffer and the bitmap.
    val buffer = remember(px) { ByteBuffer.allocateDirect(px * px * 4).order(ByteOrder.nativeOrder()) }
    val bitmap = remember(px) { Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888) }
    // Bumped after each frame because the same Bitmap is overwritten in place; the new value
    // triggers recomposition and a new wrapper.
    var tick by remember { mutableIntStateOf(0) }

    // Any change to these keys cancels the loop and restarts it, resetting yaw to yaw0. Leaving
    // composition cancels it at delay.
    LaunchedEffect(handle, px, spin, yaw0, pitch, objectPitch) {
        var yaw = yaw0
        while (true) {
            NativeBridge.renderModel(handle, yaw, pitch, objectPitch, px, buffer)
            // copyPixelsFromBuffer reads from the current position and advances it, so without the
            // rewind the next frame would read past the data.
            buffer.rewind()
            bitmap.copyPixelsFromBuffer(buffer)
            tick++
            if (!spin) break
            // 0.035 rad every 33 ms is about 1.06 rad/s, roughly 5.9 s per full turn.
            yaw += 0.035f
            delay(33)
        }
    }

    val image = remember(tick, bitmap) { bitmap.asImageBitmap() } // recreate wrapper; the Bitmap is reused
    Image(
        bitmap = image,
        contentDescription = null,
        modifier = modifier.size(size),
        alpha = if (dim) 0.45f else 1f
    )
}

// Meter gradients, top to bottom.
private val healthColors = listOf(Color(0xFFFF5A3C), Color(0xFFB41E14), Color(0xFF5C0A06))
private val poisonColors = listOf(Color(0xFFE6E64A), Color(0xFF8FA81E), Color(0xFF4C5A0A))
private val airColors = listOf(Color(0xFF8ED2FF), Color(0xFF2C78D2), Color(0xFF0E3470))
private val sprintColors = listOf(Color(0xFFFFE27A), Color(0xFFD99A16), Color(0xFF6E4706))

/** Draws a number with the game font's digit glyphs, scaled to [height]. Draws
 * nothing when the font or one of its digits is missing. */
@Composable
internal fun HudNumber(value: Int, height: Dp, modifier: Modifier = Modifier) {
    val font = GameFonts.get(ThemeState.activeGame) ?: return
    // map is inline, so the return exits HudNumber when any of the ten digit glyphs at 0xE000 + d
    // is absent.
    val glyphs = (0..9).map { font.glyphs[(0xE000 + it).toChar()] ?: return }
    val text = value.toString()
    val density = LocalDensity.current
    // Example: glyph 20×30 px, height 24.dp at density 2 → 48 px, scale 1.6.
    val scale = with(density) { height.toPx() / glyphs[0].h } // glyph px → screen px
    val advance = glyphs[0].w * 0.82f // digits advance by 82% of the glyph width
    // The extra 20% of a glyph width covers the last digit, which draws at full width rather than
    // the 82% advance. Example: "123" with the glyph above → 3·16.4·1.6 + 6.4 = 85.12 px.
    val width = with(density) { (text.length * advance * scale + glyphs[0].w * 0.20f * scale).toDp() }
    Canvas(modifier.width(width).height(height)) {
        var x = 0f
        for (ch in text) {
            // The character's offset from '0' selects its glyph.
            val g = glyphs[ch - '0']
            drawImage(
                image = font.image,
                srcOffset = IntOffset(g.x, g.y),
                srcSize = IntSize(g.w, g.h),
                dstOffset = IntOffset(x.roundToInt(), 0),
                dstSize = IntSize((g.w * scale).roundToInt(), (g.h * scale).roundToInt()),
                filterQuality = if (ThemeState.classic) FilterQuality.None else FilterQuality.Low
            )
            x += advance * scale
        }
    }
}

/** A framed meter filled to value/max with a vertical gradient of [colors],
 * animated over 140 ms. */
@Composable
internal fun GameBar(value: Int, max: Int, colors: List<Color>, modifier: Modifier = Modifier) {
    // Coercing max to 1 avoids dividing by zero. Example: 250/1000 → 0.25; values over max clamp
    // to 1.
    val target = (value.toFloat() / max.coerceAtLeast(1)).coerceIn(0f, 1f)
    val animated by animateFloatAsState(
        target,
        animationSpec = tween(140),
        label = "bar"
    )

    val accent = ThemeState.palette.accentLight
    val edge = ThemeState.palette.accentDeep
    Canvas(modifier.height(14.dp)) {
        // The frame is drawn as a dark backing, then lit top and shaded bottom bands, then both
        // side edges. The fill below is inset by b on every side.
        val b = 2.dp.toPx()  // frame thickness
        drawRect(Color.Black.copy(alpha = 0.75f))
        drawRect(Brush.verticalGradient(listOf(accent, edge)), size = Size(size.width, b))
        drawRect(Brush.verticalGradient(listOf(edge, Color.Black)),
            topLeft = Offset(0f, size.height - b), size = Size(size.width, b))
        drawRect(edge, size = Size(b, size.height))
        drawRect(edge, topLeft = Offset(size.width - b, 0f), size = Size(b, size.height))
        // Nothing is filled at zero, so an empty meter shows only the frame.
        if (animated > 0f) {
            drawRect(Brush.verticalGradient(colors), topLeft = Offset(b, b),
                size = Size((size.width - 2 * b) * animated, size.height - 2 * b))
            // Top highlight band.
            drawRect(Color.White.copy(alpha = 0.18f), topLeft = Offset(b, b),
                size = Size((size.width - 2 * b) * animated, (size.height - 2 * b) * 0.35f))
        }
    }
}

/** Bottom status strip shown while in a level: the shown weapon with its ammo
 * (tap to draw or holster), the health, air and sprint meters, and the medikits
 * (tap to use). */
@Composable
fun HudStrip(modifier: Modifier = Modifier) {
    // Keyed on Unit, so poll starts once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { StatusState.poll() }
    val status = StatusState.status ?: return
    // Outside a level the strip draws nothing at all.
    if (!status.inLevel) return
    val shown = StatusState.shownWeapon
    val game = status.game

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The status gun type can differ from the shown weapon. Tapping is enabled only when that
        // gun type is owned in inventory.
        val rawActive = status.gunType
        val activeOwned = InventoryState.weapon(game, rawActive) != null
        // Shown weapon model and ammo; tap draws or holsters.
        Row(
            modifier = Modifier.clickable(enabled = activeOwned) {
                InventoryState.drawOrHolster(game, status)
            },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val item = InventoryState.weapon(game, shown)
            val path = weaponModelPath(game, shown)
            val view = modelView(item)
            if (item != null) {
                modelKey(game, item.objectId, path, aligned = false)
                    ?.let {
                        // Dimmed whenever the status gun type is outside 1..8.
                        RotatingModel(it, 68.dp, dim = rawActive !in 1..8,
                            yaw0 = view.yaw, pitch = view.pitch, objectPitch = view.objectPitch)
                    }
            }
            val ammo = status.ammo
            // A shown type past the ammo list gives −1, which hides the number, as do type 1 and
            // any negative ammo.
            val current = if (shown in ammo.indices) ammo[shown] else -1
            if (item != null && shown != 1 && current >= 0)
                HudNumber(current, 24.dp, Modifier.padding(start = 2.dp))
        }

        // Center gauges.
        Column(
            Modifier
                .weight(1f)
                .padding(start = 12.dp, end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Health is always measured against a fixed maximum of 1000.
            GameBar(status.health, 1000, healthColors, Modifier.fillMaxWidth())
            // The air meter appears only while air is below its maximum.
            if (status.air < status.airMax)
                GameBar(status.air, status.airMax, airColors, Modifier.fillMaxWidth())
            // Sprint shows only in 0..119, so a full 120 or a negative value hides it.
            if (status.sprint in 0..119)
                GameBar(status.sprint, 120, sprintColors, Modifier.fillMaxWidth())
        }

        // Owned medikits, shortest name first, each with its quantity.
        for (item in InventoryState.items.filter { it.isMedi }.sortedBy { it.base.length }) {
            // BIGMEDI gets the big pose; every other medikit gets the small one.
            val view = medikitView(item.base == "BIGMEDI")
            // Use is enabled only when health is neither zero nor full. Example: 1000 disables it,
            // 999 allows it.
            val healthLow = status.health in 1..999
            Box(
                Modifier
                    .padding(start = 10.dp)
                    .size(64.dp)
                    .clickable(enabled = healthLow) {
                        InventoryState.use(item, game, status)
                    },
                contentAlignment = Alignment.Center
            ) {
                // No model is drawn when no key resolves; the quantity badge still shows.
                val key = modelKey(game, item.objectId, item.model, aligned = false)
                if (key != null)
                    RotatingModel(
                        key, 58.dp, spin = false,
                        yaw0 = view.yaw, pitch = view.pitch, objectPitch = view.objectPitch
                    )
                // The quantity badge sits over the model's bottom-right corner.
                Text(
                    "${item.qty}",
                    Modifier
                        .align(Alignment.BottomEnd)
                        .background(Color.Black.copy(alpha = 0.75f), CircleShape)
                        .padding(horizontal = 6.dp),
                    style = Classic.body.copy(color = Color.White, fontSize = 15.sp)
                )
            }
        }
    }
}
