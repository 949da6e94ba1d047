package dev.zennobex.tr123.ui

/**
 * Map colors as packed ints: [regionHigh]/[regionLow] for the two region tones,
 * [above]/[below] for the above/below tints, [edge] for outlines and [faint] for faint outlines.
 */
class MapColors(
    val regionHigh: Int,
    val regionLow: Int,
    val above: Int,
    val below: Int,
    val edge: Int,
    val faint: Int
)
