/*
 * Draws a zoomable, pannable map of the level around Lara in a Compose canvas, using the shared
 * MapState: a pre-rendered level image, secrets, items and a heading arrow, in either a flat
 * top-down or an isometric projection. Every mark goes through one local projection that puts
 * Lara's position at the canvas origin. That origin is the centre unless a drag has turned follow
 * off. Zoom, pan, follow and the floor offset live in MapState, so gestures and the corner buttons
 * change them there and the next frame reads them back. Small DrawScope helpers paint the marks
 * for both the map and its legend, and a stone-plate modifier frames the legend and the buttons.
 */
package dev.zennobex.tr123.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// World units per sector
internal const val SECTOR = 1024

// Height thresholds between map layers
private const val SAME_LAYER = 1280
private const val CLIMB = 768
private const val STEP = 1024
private const val WALL = Int.MIN_VALUE
internal val NEIGHBOURS = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

// Feature colours
internal val PICKUP = Color(0xFFFFC94A)
internal val DOOR_CLOSED = Color(0xFFD9442B)
internal val DOOR_OPEN = Color(0xFF4FA35A)
internal val INTERACT = Color(0xFF5AA7D9)

private val plateShape = CutCornerShape(6.dp)

// Blends two opaque ARGB colours channel by channel
internal fun lerp(a: Int, b: Int, t: Float): Int {
    val k = t.coerceIn(0f, 1f)
    fun ch(shift: Int): Int {
        val from = a shr shift and 0xFF
        // Each channel is truncated toward zero, so blending from 0 to 255 at k = 0.5 gives 127.
        return (from + ((b shr shift and 0xFF) - from) * k).toInt()
    }
    // Alpha is forced to 0xFF, so the result is opaque whatever the alphas of a and b.
    return (ch(16) shl 16) or 0xFF000000.toInt() or (ch(8) shl 8) or ch(0)
}

// Scales the RGB channels, keeping alpha
internal fun darken(c: Int, f: Float): Int {
    fun ch(shift: Int): Int = ((c shr shift and 0xFF) * f).toInt()
    // 0xFFFFFF.inv() lets the alpha byte of c through unchanged; for example, 0xFF804020 with f =
    // 0.5 becomes 0xFF402010.
    return (0xFFFFFF.inv() and c) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
}

/**
 * Replaces the alpha byte with a, clamped to 0..1, scaled to 0..255 and truncated, so a = 0.5
 * gives 0x7F; the RGB of c is kept.
 */
internal fun withAlpha(c: Int, a: Float): Int =
    (c and 0xFFFFFF) or ((a.coerceIn(0f, 1f) * 255).toInt() shl 24)

/// Level map around Lara: background image, secrets, items and Lara's heading
/// arrow; pinch to zoom, drag to pan, buttons to step floors and recenter
@Composable
fun MapPanel(modifier: Modifier = Modifier) {
    // These delegate to MapState properties, so reading and assigning them reads and writes the
    // shared state that the gestures and buttons also use.
    var zoom by MapState::zoom
    var pan by MapState::pan
    var follow by MapState::follow
    val lara = MapState.lara
    val map = MapState.map
    var cache by remember { mutableStateOf<MapCache?>(null) }
    val iso = MapState.iso
    val activeGame = ThemeState.activeGame

    val colors = remember(activeGame) {
        MapColors(
            0xFFF2E3C2.toInt(), 0xFFC9B28A.toInt(), 0xFF8C806A.toInt(),
            0xFF5E4E3A.toInt(), 0xFF22180F.toInt(), 0x66221810
        )
    }
    val items = MapState.items
    val torch = Classic.torch

    Box(modifier.clipToBounds()) {
        // With no position for Lara, only the message is shown; returning from the Box lambda also
        // skips the legend and the controls.
        if (lara == null) {
            GameText("Not in a level", 16.dp, Classic.body, Modifier.padding(8.dp))
            return@Box
        }
        Canvas(
            Modifier.fillMaxSize().pointerInput(Unit) {
                // pointerInput is keyed on Unit, so the detector is not restarted on
                // recomposition; it still sees current values because zoom and pan are read
                // through MapState each time. Any drag turns follow off so that the pan takes
                // effect.
                detectTransformGestures { _, gesturePan, gestureZoom, _ ->
                    zoom = (zoom * gestureZoom).coerceIn(0.2f, 6f)
                    pan += gesturePan; follow = false
                }
            }
        ) {
            val flatTile = 14f
            // cell is the size in pixels of one sector in the flat view.
            val cell = zoom * flatTile
            // lara holds world coordinates at indices 2, 3 and 4; x and z are converted to
            // sectors, while height stays in world units.
            val lx = lara[2] / SECTOR.toFloat()
            val lz = lara[4] / SECTOR.toFloat()
            val ly = lara[3]
            // When following, pan is ignored but not cleared, so Lara stays centred.
            val origin = Offset(size.width / 2, size.height / 2) + if (follow) Offset.Zero else pan
            // Iso pixels per world unit of height, at zoom 1
            val isoHeightScale = 0.0078125f

            // Lara's own position always maps to origin in both modes. Flat: one sector of x is
            // cell pixels to the right, and one sector of z is cell pixels up. Iso: x minus z runs
            // across and half of x plus z runs down, at ISO_TILE pixels per sector at zoom 1, and
            // each 1024 units of height move a point 8 pixels down at zoom 1.
            fun project(x: Float, z: Float, y: Int): Offset =
                if (iso) Offset(
                    origin.x + (x - z - (lx - lz)) * ISO_TILE * zoom,
                    origin.y + ((x + z - (lx + lz)) * ISO_TILE / 2 + (y - ly) * isoHeightScale) * zoom
                ) else Offset(origin.x + (x - lx) * cell, origin.y - (z - lz) * cell)

            // A box test, in sectors horizontally and within 2560 world units vertically, measured
            // against Lara's real height rather than the viewed floor.
            fun near(x: Float, z: Float, y: Int): Boolean =
                abs(x - lx) <= SECRET_REVEAL && abs(z - lz) <= SECRET_REVEAL && abs(y - ly) <= 2560

            // Pre-rendered level image, anchored so Lara's position lands on the origin
            val image = MapState.image
            if (image != null) {
                // anchor is the pixel in the image, at the image's own scale, where Lara's
                // position falls, using the image's own tile size, origin and height scale.
                val anchor = if (image.iso) {
                    Offset(
                        (lx - lz) * image.tile + image.originX,
                        (lx + lz) * image.tile / 2 + (ly - image.ly) * image.heightScale + image.originY
                    )
                } else {
                    Offset(image.tile * lx + image.originX, -lz * image.tile + image.originY)
                }
                // k rescales image pixels to the current sector size; for a flat image with tile
                // 28 at zoom 2, k = 2 * 14 / 28 = 1, so the image is drawn at native size.
                // Subtracting anchor * k from origin puts Lara's spot on the origin.
                val k = zoom * (if (image.iso) ISO_TILE else flatTile) / image.tile
                drawImage(
                    image.image,
                    dstOffset = IntOffset((origin.x - anchor.x * k).toInt(), (origin.y - anchor.y * k).toInt()),
                    dstSize = IntSize((image.image.width * k).toInt(), (image.image.height * k).toInt()),
                    filterQuality = FilterQuality.Low,
                )
            }

            // Marks are filtered against this view height, so each floor button press moves the
            // visible band by FLOOR_STEP while the projection still centres on Lara.
            val viewY = ly + MapState.floorOffset
            // Secrets: found ones drawn hollow, unfound ones only near Lara
            for (secret in MapState.secrets) {
                if (abs(secret.h - viewY) > 2560) continue
                // Bit secret.index of the flags word tells whether that secret was found.
                val found = (MapState.secretFlags shr secret.index) and 1 == 1
                // Secrets are projected at the centre of their sector; an unfound one is hidden
                // unless Lara is near it.
                if (!found && !near(secret.cx + 0.5f, secret.cz + 0.5f, secret.h)) continue
                drawStar(
                    project(secret.cx + 0.5f, secret.cz + 0.5f, secret.h),
                    (0.38f * cell).coerceAtLeast(5f), PICKUP, found
                )
            }
            for (item in items) {
                if (abs(item.y - viewY) > 2560) continue
                // Kind 7 marks appear only near Lara, like unfound secrets; kinds outside 1..7
                // draw nothing.
                if (item.kind == 7 && !near(item.x / SECTOR.toFloat(), item.z / SECTOR.toFloat(), item.y)) continue
                val p = project(item.x / SECTOR.toFloat(), item.z / SECTOR.toFloat(), item.y)
                // The mark radius is 32% of a sector in the current mode, never under 4 pixels.
                val r = ((if (iso) zoom * ISO_TILE else cell) * 0.32f).coerceAtLeast(4f)
                when (item.kind) {
                    // State 0 draws a door closed; any other value draws it open.
                    1 -> drawDoor(p, r, if (item.state == 0) DOOR_CLOSED else DOOR_OPEN)
                    2 -> drawBadge(p, r, INTERACT)
                    3 -> drawDiamond(p, r, INTERACT)
                    4 -> drawRect(INTERACT, p - Offset(r * 0.7f, r * 0.7f), Size(r * 1.4f, r * 1.4f))
                    5 -> drawPickup(p, r * 0.7f, PICKUP)
                    6 -> drawPickup(p, r * 0.85f, PICKUP)
                    7 -> drawStar(p, r * 1.15f, PICKUP, false)
                }
            }

            // Lara's heading arrow; lara[5] is the yaw in 65536ths of a turn
            val lp = project(lx, lz, ly)
            // Maps 0..65535 onto 0..2π, so 16384 gives π/2.
            val angle = lara[5] / 32768f * PI.toFloat()
            val s = sin(angle)
            val c = cos(angle)
            // The heading is the world direction (sin, cos) in x and z, put through the same
            // transform as project; in the flat view, 0 points up the screen (+z) and 16384 points
            // right (+x).
            val dirRaw = if (iso) Offset(s - c, (s + c) / 2) else Offset(s, -c)
            // Normalising keeps the arrow length the same in both modes; the lower bound on the
            // length keeps the division away from zero.
            val dir = dirRaw / sqrt(dirRaw.x * dirRaw.x + dirRaw.y * dirRaw.y).coerceAtLeast(0.001f)
            val side = Offset(-dir.y, dir.x)
            // The arrow length is 90% of a sector, at least 9 pixels; the tip lies len ahead of
            // Lara, and the base corners lie half a length behind, 0.55 len to each side.
            val len = ((if (iso) zoom * ISO_TILE else cell) * 0.9f).coerceAtLeast(9f)
            val tip = lp + dir * len
            val arrow = Path()
            arrow.moveTo(tip.x, tip.y)
            val left = lp - dir * (len * 0.5f) + side * (len * 0.55f)
            val right = lp - dir * (len * 0.5f) - side * (len * 0.55f)
            arrow.lineTo(left.x, left.y)
            arrow.lineTo(right.x, right.y)
            arrow.close()
            drawPath(arrow, torch)
            drawPath(arrow, Color.Black, style = Stroke(2f))
        }

        // Legend of the map marks
        FlowRow(
            Modifier.align(Alignment.TopStart).padding(4.dp)
                .mapPlate()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Legend("Door") { c, r -> drawDoor(c, r, DOOR_CLOSED) }
            Legend("Switch") { c, r -> drawBadge(c, r, INTERACT) }
            Legend("Pickup") { c, r -> drawPickup(c, r, PICKUP) }
        }
        // Map controls in the bottom-right corner
        Column(
            Modifier.align(Alignment.BottomEnd).padding(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.End
        ) {
            // Floor stepping, one storey at a time
            MapButton(MapIcon.UP, onClick = { Feedback.tick(); MapState.floorOffset -= FLOOR_STEP })
            MapButton(MapIcon.DOWN, onClick = { Feedback.tick(); MapState.floorOffset += FLOOR_STEP })
            // Button zoom steps by a factor of 1.4 within the same 0.2..6 range as pinching.
            MapButton(MapIcon.PLUS) { zoom = (zoom * 1.4f).coerceAtMost(6f) }
            MapButton(MapIcon.MINUS) { zoom = (zoom / 1.4f).coerceAtLeast(0.2f) }
            // Enabled only when the view has moved off Lara, either by a drag or by a floor
            // offset.
            MapButton(MapIcon.FOLLOW, !follow || MapState.floorOffset != 0) {
            // Recenter = follow Lara again (clearing any drag pan)
            Feedback.tick(); follow = true; pan = Offset.Zero; MapState.floorOffset = 0 }
        }
    }
}

/**
 * World units per floor-button press.
 */
private const val FLOOR_STEP = 2048
/**
 * Iso horizontal pixels per unit of x minus z at zoom 1; the vertical factor is half of this.
 */
private const val ISO_TILE = 10f
private const val BITMAP_CELL = 12
/**
 * Half-width, in sectors, of the square around Lara where unfound secrets and kind 7 items are
 * shown.
 */
private const val SECRET_REVEAL = 3f
// Isometric vertical view window around Lara
internal const val ISO_ABOVE = 1536
internal const val ISO_BELOW = 6144
internal const val ISO_DROP = 2048

private fun DrawScope.drawDoor(p: Offset, r: Float, c: Color) {
    // A bar 2r wide and 0.9r tall, centred on p, with a black outline.
    drawRect(c, p - Offset(r, 0.45f * r), Size(2 * r, 0.9f * r))
    drawRect(Color.Black, p - Offset(r, 0.45f * r), Size(2 * r, 0.9f * r), style = Stroke(1.5f))
}

private fun DrawScope.drawPickup(p: Offset, r: Float, c: Color) {
    // The larger black disc under the coloured one leaves a dark ring 1.5 pixels wide.
    drawCircle(Color.Black, r + 1.5f, p)
    drawCircle(c, r, p)
}

// Five-pointed star; hollow draws only the outline in the mark colour
private fun DrawScope.drawStar(p: Offset, r: Float, c: Color, hollow: Boolean) {
    val path = Path()
    for (i in 0 until 10) {
        // Ten vertices a tenth of a turn apart, starting straight up; the even ones at r make the
        // points and the odd ones at 0.45r make the notches.
        val a = i * 0.62831855f - 1.5707964f
        val rad = if (i % 2 == 0) r else 0.45f * r
        val x = p.x + cos(a) * rad
        val y = p.y + sin(a) * rad
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    if (!hollow) drawPath(path, c)
    // Filled stars get a thin black outline; hollow ones get a 2 pixel outline in c and no fill.
    drawPath(path, if (hollow) c else Color.Black, style = Stroke(if (hollow) 2f else 1.5f))
}

private fun DrawScope.drawBadge(p: Offset, r: Float, c: Color) {
    drawCircle(c, r, p)
    drawCircle(Color.Black, r, p, style = Stroke(1.5f))
}

private fun DrawScope.drawDiamond(p: Offset, r: Float, c: Color) {
    val path = Path()
    // A square turned 45 degrees, with each corner r from p.
    path.moveTo(p.x, p.y - r)
    path.lineTo(p.x + r, p.y)
    path.lineTo(p.x, p.y + r)
    path.lineTo(p.x - r, p.y)
    path.close()
    drawPath(path, c)
    drawPath(path, Color.Black, style = Stroke(1.5f))
}

// Bevelled stone plate behind the map HUD elements
private fun Modifier.mapPlate() = composed {
    // composed lets the modifier read the theme palette during composition at each use. The shadow
    // comes first so it lies under the gradient fill, and all three layers share the cut-corner
    // shape.
    ThemeState.palette.let {
        this.shadow(4.dp, plateShape)
            .background(Brush.verticalGradient(listOf(it.stone, it.stoneDark)), plateShape)
            .border(
                BorderStroke(1.5.dp, Brush.linearGradient(listOf(it.accentLight, it.accent, it.accentDeep))),
                plateShape
            )
    }
}

// Map button glyphs: a dark shadow copy offset under the bronze glyph
@Composable
private fun MapButton(icon: MapIcon, enabled: Boolean = true, onClick: () -> Unit) {
    val bronzeLight = Classic.bronzeLight
    val accentDeep = ThemeState.palette.accentDeep

    // Disabled buttons are faded to 40%, and clickable ignores their taps.
    Box(
        Modifier.size(38.dp).alpha(if (enabled) 1f else 0.4f)
            .mapPlate()
            .clickable(enabled, onClick = onClick), contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.size(20.dp)) {
            // The stroke width scales with the canvas, at 14% of its width.
            val stroke = Stroke(width = size.width * 0.14f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The shadow copy is drawn first, 1.5 pixels down and right, so the bright glyph drawn
            // next covers most of it.
            drawGlyph(icon, stroke, center, size.width, accentDeep, Offset(1.5f, 1.5f))
            drawGlyph(icon, stroke, center, size.width, bronzeLight, Offset.Zero)
        }
    }
}

private fun DrawScope.drawGlyph(icon: MapIcon, s: Stroke, c: Offset, d: Float, col: Color, off: Offset) {
    when (icon) {
        MapIcon.UP, MapIcon.DOWN -> {
            // dir flips the chevron: for UP, the apex sits 0.24d above centre and the ends 0.14d
            // below.
            val dir = if (icon == MapIcon.UP) -1f else 1f
            val p = Path()
            p.moveTo(c.x - d * 0.36f + off.x, c.y - dir * d * 0.14f + off.y)
            p.lineTo(c.x + off.x, c.y + dir * d * 0.24f + off.y)
            p.lineTo(c.x + d * 0.36f + off.x, c.y - dir * d * 0.14f + off.y)
            drawPath(p, col, style = s)
        }
        MapIcon.PLUS, MapIcon.MINUS -> {
            val a = Offset(c.x - d * 0.36f, c.y) + off
            val b = Offset(c.x + d * 0.36f, c.y) + off
            // drawLine takes its width and cap directly rather than a Stroke, so they are set here
            // to match s.
            drawLine(col, a, b, strokeWidth = d * 0.14f, cap = StrokeCap.Round)
            if (icon == MapIcon.PLUS) {
                val up = Offset(c.x, c.y - d * 0.36f) + off
                val dn = Offset(c.x, c.y + d * 0.36f) + off
                drawLine(col, up, dn, strokeWidth = d * 0.14f, cap = StrokeCap.Round)
            }
        }
        MapIcon.FOLLOW -> {
            val p = Path().apply {
                // A filled arrowhead pointing up, with its base notched in to 0.18d below centre.
                moveTo(c.x + off.x, c.y - d * 0.42f + off.y)
                lineTo(c.x + d * 0.3f + off.x, c.y + d * 0.34f + off.y)
                lineTo(c.x + off.x, c.y + d * 0.18f + off.y)
                lineTo(c.x - d * 0.3f + off.x, c.y + d * 0.34f + off.y)
                close()
            }
            drawPath(p, col)
        }
    }
}

@Composable
internal fun Legend(label: String, mark: DrawScope.(Offset, Float) -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The same mark helpers as the map are used at a fixed size, centred in an 11dp canvas
        // with a radius of 42% of its width.
        Canvas(Modifier.size(11.dp)) { mark(center, size.width * 0.42f) }
        GameText(label, 9.dp, Classic.small)
    }
}
