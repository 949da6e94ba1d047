package dev.zennobex.tr123.ui

/** What a baked map picture depends on: the land region, the floor shown and the view mode. */
internal data class CacheKey(val regionVersion: Int, val ly: Int, val iso: Boolean)
