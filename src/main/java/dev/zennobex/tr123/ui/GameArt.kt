package dev.zennobex.tr123.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import dev.zennobex.tr123.NativeBridge
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/** Decoded game artwork, cached per relative path and loaded on a background thread. */
object GameArt {
    private val images = mutableStateMapOf<String, ImageBitmap>()
    private val loading = LinkedHashSet<String>()

    fun get(relative: String, maxWidth: Int = 1024): ImageBitmap? {
        // The first request returns null and starts loading. The state map makes readers recompose
        // once the bitmap lands.
        images[relative]?.let { return it }
        // Without an install dir, nothing is marked as loading, so a later call can still try.
        val dir = GameFonts.installDir.ifEmpty { return null }
        // Paths stay in this set even after a failed load, so each path is attempted at most once.
        if (!loading.add(relative)) return null
        Thread {
            // Four bytes per pixel for a square of maxWidth; 1024 needs 4 MiB.
            val buffer = ByteBuffer.allocateDirect(maxWidth * maxWidth * 4).order(ByteOrder.nativeOrder())
            val dims = runCatching {
                NativeBridge.loadImage(File(dir, relative).absolutePath, maxWidth, buffer)
            }.getOrNull() ?: return@Thread
            val bitmap = Bitmap.createBitmap(dims[0], dims[1], Bitmap.Config.ARGB_8888)
            // Copying reads from the buffer position, so it must start at zero.
            buffer.rewind()
            bitmap.copyPixelsFromBuffer(buffer)
            images[relative] = bitmap.asImageBitmap()
        }.start()
        return null
    }
}

/**
 * "Carved stone" backdrop: a vertical stone gradient with random grain, a
 * per-game wall decoration (meander band / diamond grid / zigzag rows) drawn
 * as an embossed stroke, and a dark vignette. All randomness is seeded per
 * game and built once. Colours come from the palette.
 */

private fun meanderTile(s: Float): Path = Path().apply {
    moveTo(0f, s * 7f / 8f)
    lineTo(0f, s / 8f)
    lineTo(6f * s / 8f, s / 8f)
    lineTo(6f * s / 8f, s * 5f / 8f)
    lineTo(2f * s / 8f, 5f * s / 8f)
    lineTo(2f * s / 8f, 3f * s / 8f)
    lineTo(s / 2f, 3f * s / 8f)
    // The baseline is a separate subpath spanning the full tile width s, so adjacent tiles join
    // into one continuous line.
    moveTo(0f, s * 7f / 8f)
    lineTo(s, s * 7f / 8f)
}

@Composable
fun GameBackdrop(modifier: Modifier = Modifier) {
    val game = ThemeState.activeGame
    val pal = ThemeState.palette
    // drawWithCache rebuilds the grain list and path only when the size or state read in this
    // block changes; onDrawBehind reuses them on every draw.
    Box(modifier.fillMaxSize().drawWithCache {
        val period = 44.dp.toPx()
        val sw = 1.6.dp.toPx()
        // motif = accent-tinted groove; shade = dark face of the relief.
        val motif = pal.accent.copy(alpha = 0.16f)
        val shade = Color.Black.copy(alpha = 0.35f)

        // Stone grain: random specks built once (fixed seed per game ->
        // deterministic).
        val rnd = Random(game * 7919)
        val grains = ArrayList<Triple<Offset, Float, Float>>(1400)
        repeat(1400) {
            grains.add(Triple(
                Offset(rnd.nextFloat() * size.width, rnd.nextFloat() * size.height),
                0.6f + rnd.nextFloat() * 2.2f,
                rnd.nextFloat(),
            ))
        }

        // Static decoration path (no per-frame animation).
        // The `shade` stroke is drawn offset by sw right and down so it only
        // peeks out below-right of the motif strokes => motifs read as relief.
        val deco = Path()
        when (game) {
            1 -> {
                val tile = meanderTile(period)
                var y = period * 0.5f
                while (y < size.height) {
                    var x = 0f
                    while (x < size.width) { deco.addPath(tile, Offset(x, y)); x += period }
                    // Bands repeat every 3.2 periods, which is about 140.8dp at 44dp per period.
                    y += period * 3.2f
                }
            }
            2 -> {
                // Grid of diamonds, each with a small dot at its centre.
                var gy = -period
                while (gy < size.height + period) {
                    // Starting one period before 0 and ending one period past the size lets the
                    // diamonds cover the edges.
                    var gx = -period
                    while (gx < size.width + period) {
                        val h = period * 0.5f
                        deco.moveTo(gx, gy + h); deco.lineTo(gx + h, gy)
                        deco.lineTo(gx + period, gy + h); deco.lineTo(gx + h, gy + period)
                        deco.close()
                        deco.addOval(Rect(Offset(gx + h, gy + h), period * 0.12f))
                        gx += period
                    }
                    gy += period
                }
            }
            else -> {
                // Rows of zigzags, every other row shifted by half a period.
                var wy = 0f
                var row = 0
                while (wy < size.height + period) {
                    // The half-period shift puts odd-row peaks above even-row valleys.
                    var wx = if (row % 2 == 0) 0f else -period * 0.5f
                    val low = wy + period * 0.35f
                    deco.moveTo(wx, low)
                    while (wx < size.width + period) {
                        deco.lineTo(wx + period * 0.5f, wy)
                        wx += period
                        deco.lineTo(wx, low)
                    }
                    // A 0.9-period row step with 0.35-period amplitude leaves a 0.55-period gap
                    // between rows.
                    wy += period * 0.9f
                    row++
                }
            }
        }

        onDrawBehind {
            drawRect(Brush.verticalGradient(listOf(pal.stone, pal.stoneDark)))
            for ((p, r, br) in grains) {
                // dark fleck or light accent pock.
                val base = if (br > 0.5f) Color.Black else pal.accentLight
                // Alpha scales with br. For example, br 0.9 gives black at 0.198, and br 0.3 gives
                // accentLight at 0.018.
                val a = if (br > 0.5f) 0.22f else 0.06f
                drawCircle(base.copy(alpha = br * a), radius = r, center = p)
            }
            // The decoration is drawn on top of the grain: first the dark face
            // of the relief (offset by sw below-right), then the motif on top.
            drawContext.transform.translate(sw, sw)
            // The translate is undone in finally so that a throwing drawPath cannot leave the
            // motif and vignette shifted by sw.
            try {
                // This stroke is 1.4 times wider than the motif stroke, so the dark face also
                // shows thinly on the upper-left edges.
                drawPath(deco, shade, style = Stroke(sw * 1.4f, cap = StrokeCap.Square, join = StrokeJoin.Miter))
            } finally { drawContext.transform.translate(-sw, -sw) }
            drawPath(deco, motif, style = Stroke(sw, cap = StrokeCap.Square, join = StrokeJoin.Miter))

            // Dark vignette: transparent at centre, darkening towards the edges.
            drawRect(Brush.radialGradient(
                listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)),
                center = Offset(size.width / 2, size.height / 2),
                radius = maxOf(size.width, size.height) * 0.72f,
            ))
        }
    })
}
