package dev.zennobex.tr123.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Text drawn with the active game's own bitmap glyphs when a font is available for it.
 * Without glyphs it falls back to the normal UI text composable.
 */
@Composable
fun GameText(
    text: String,
    height: Dp,
    fallback: TextStyle,
    modifier: Modifier = Modifier,
) {
    val font = GameFonts.get(ThemeState.activeGame) ?: run {
        Text(text, modifier = modifier, style = fallback)
        return
    }
    val density = LocalDensity.current
    // Map the glyph cap height onto the requested text height.
    val scale = with(density) { height.toPx() } / font.capHeight
    // Gap between glyphs in unscaled pixels.
    val spacing = font.capHeight * 0.06f
    var naturalW = 0f
    for (ch in text) {
        // Keep these advances identical to the draw loop below: a known glyph advances its width
        // plus spacing, and an unknown character advances spaceWidth with no spacing. For example,
        // capHeight 10 gives spacing 0.6, so a 5-wide glyph advances 5.6.
        naturalW += font.glyphs[ch]?.let { it.w + spacing } ?: font.spaceWidth.toFloat()
    }
    val naturalH = font.ascent + font.descent
    // Compose sizes/offsets in Dp (density applied on the physical px); drawImage works in px,
    // so every unit is converted once with this density.
    val widthDp = with(density) { (naturalW * scale).toDp() }
    val heightDp = with(density) { (naturalH * scale).toDp() }

    val tint = themeStateTint()
    // A tinted theme draws the text offscreen so the tint can be blended into it.
    val tintMod = tint?.let { Modifier.graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen } }
        ?: Modifier
    Canvas(modifier.width(widthDp).height(heightDp).then(tintMod)) {
        var x = 0f
        for (ch in text) {
            val g = font.glyphs[ch]
            if (g == null) {
                x += font.spaceWidth * scale
                continue
            }
            val top = (font.ascent - g.baseline) * scale
            drawImage(
                image = font.image,
                srcOffset = IntOffset(g.x, g.y),
                srcSize = IntSize(g.w, g.h),
                dstOffset = IntOffset(x.roundToInt(), top.roundToInt()),
                dstSize = IntSize((g.w * scale).roundToInt().coerceAtLeast(1),
                    (g.h * scale).roundToInt().coerceAtLeast(1)),
                filterQuality = if (font.pixelated) FilterQuality.None else FilterQuality.Low,
            )
            // x keeps the unrounded sum and is rounded only per draw, so rounding errors do not
            // pile up across the string.
            x += (g.w + spacing) * scale
        }
        if (tint != null) {
            // Spread the tint ramp from the cap top down to the baseline and multiply it
            // into the drawn glyphs, which keeps their alpha unchanged.
            val top = font.ascent - font.capHeight
            // The gradient clamps outside startY..endY, so descenders take the last tint colour.
            drawRect(
                brush = Brush.verticalGradient(
                    // A null entry keeps the glyph's own colour: white leaves it unchanged.
                    colors = tint.map { it ?: Color.White },
                    startY = top * scale,
                    endY = font.ascent * scale,
                ),
                blendMode = BlendMode.Modulate,
            )
        }
    }
}

private fun themeStateTint() = ThemeState.palette.fontTint
