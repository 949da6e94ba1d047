package dev.zennobex.tr123.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.roundToInt

/** A loaded bitmap game font: its baked page, the glyph table, and line metrics. */
class GameFont(val image: ImageBitmap, val glyphs: Map<Char, GlyphRect>) {
    // Metrics are measured over the text glyphs only; glyphs from 0xE000 on
    // (private-use range) are left out.
    private val text = glyphs.filter { (ch, _) -> ch.code < 0xE000 }.values
    /**
     * Needs at least one glyph below 0xE000, because first() and maxOf throw on an empty set.
     */
    val capHeight: Int = (glyphs['H'] ?: text.first()).baseline
    val ascent: Int = text.maxOf { it.baseline }
    val descent: Int = text.maxOf { it.h - it.baseline }
    /**
     * Space is 60% of the 'n' width, so a 10 px 'n' gives 6.
     */
    val spaceWidth: Int = ((glyphs['n'] ?: text.first()).w * 0.6f).roundToInt()
    /** True when the source page is low-resolution (at most 512 pixels wide). */
    val pixelated: Boolean = image.width <= 512
}
