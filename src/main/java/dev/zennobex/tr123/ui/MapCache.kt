package dev.zennobex.tr123.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A baked map bitmap for one [CacheKey], with its [originX]/[originY]. */
internal class MapCache(
    val key: CacheKey,
    val image: ImageBitmap,
    val originX: Float,
    val originY: Float
)
