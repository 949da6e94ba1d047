package dev.zennobex.tr123.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A rasterized map with its origin ([originX]/[originY]), tile size, height scale,
 *  the floor shown ([ly]) and the iso flag. */
class MapImage(
    val image: ImageBitmap,
    val originX: Float,
    val originY: Float,
    val tile: Float,
    val heightScale: Float,
    val ly: Int,
    val iso: Boolean
)
