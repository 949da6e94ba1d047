/*
 * Supplies the app's dark Material theme and two stone-styled drawing helpers, all taking their
 * colours from ThemeState.palette at the moment they run. ClassicTheme maps palette roles into a
 * Material colour scheme for everything composed inside it. stoneBackground paints a gradient,
 * speckle and seams behind any element. BronzePanel frames content with a gradient border over a
 * translucent fill.
 */
package dev.zennobex.tr123.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/** Dark stone material theme built from the current palette. */
@Composable
fun ClassicTheme(content: @Composable () -> Unit) {
    val palette = ThemeState.palette
    // Colour roles not passed here keep the defaults of darkColorScheme.
    val scheme = darkColorScheme(
        primary = palette.accent,
        onPrimary = palette.stoneDark,
        secondary = palette.highlight,
        background = palette.stoneDark,
        onBackground = palette.text,
        surface = palette.stone,
        onSurface = palette.text,
        outline = palette.accentDeep,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Weathered stone with deterministic speckle and horizontal seams. */
fun Modifier.stoneBackground(seed: Int = 7): Modifier = drawBehind {
    val palette = ThemeState.palette
    drawRect(
        brush = Brush.verticalGradient(listOf(palette.stone, palette.stoneDark)),
    )
    // A fresh Random with the same seed on every draw pass gives identical speckle each redraw, so
    // the texture never flickers; different seeds give different patterns.
    val random = Random(seed)
    // The dot count stays at 900 whatever the size, because positions are scaled to the area
    // rather than spaced.
    repeat(900) {
        val x = random.nextFloat() * size.width
        val y = random.nextFloat() * size.height
        val alpha = random.nextFloat() * 0.08f
        // About half the dots darken with alpha up to 0.08, and the rest lighten with at most
        // 0.04; radii run from 1 to 4 px.
        val color = if (random.nextBoolean()) Color.Black.copy(alpha = alpha)
        else Color.White.copy(alpha = alpha * 0.5f)
        drawCircle(color, radius = random.nextFloat() * 3f + 1f, center = Offset(x, y))
    }
    for (i in 1..8) {
        // Splitting the height into nine bands puts seams at 1/9 through 8/9 and none on the
        // edges; a height of 900 gives y = 100, 200 … 800.
        val y = size.height * i / 9
        drawLine(
            color = Color.Black.copy(alpha = 0.25f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 2f,
        )
    }
}

/** Bronze-bordered carved panel. */
@Composable
fun BronzePanel(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val palette = ThemeState.palette
    val shape = CutCornerShape(10.dp)
    // Padding comes last in the chain, so it insets only the content, while the border and fill
    // share the cut-corner shape.
    Box(
        modifier = modifier
            .border(
                BorderStroke(
                    2.dp,
                    Brush.linearGradient(
                        listOf(palette.accentLight, palette.accent, palette.accentDeep),
                    ),
                ),
                shape,
            )
            .background(palette.stoneDark.copy(alpha = 0.82f), shape)
            .padding(18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}
