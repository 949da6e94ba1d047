package dev.zennobex.tr123.ui

/** One glyph on a font page: its rectangle and the baseline measured from its top. */
data class GlyphRect(val x: Int, val y: Int, val w: Int, val h: Int, val baseline: Int)
