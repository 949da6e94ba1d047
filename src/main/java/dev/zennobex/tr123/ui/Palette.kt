package dev.zennobex.tr123.ui

import androidx.compose.ui.graphics.Color

/** Theme colors. [stoneDark]/[stone] are the neutrals, [accent]/[accentLight]/[accentDeep]
 *  the accent tones, [highlight] the bright accent, [text]/[muted] the two text tones.
 *
 * [fontTint] - optional per-font color overrides; null entries (or a null list) fall back
 * to the font's default color.
 */
data class Palette(
    val stoneDark: Color,
    val stone: Color,
    val accent: Color,
    val accentLight: Color,
    val accentDeep: Color,
    val highlight: Color,
    val text: Color,
    val muted: Color,
    val fontTint: List<Color?>? = null,
)
