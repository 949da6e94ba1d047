package dev.zennobex.tr123.ui

/** A pending action: none, load or overwrite. */
private enum class Pending {
    NONE,
    LOAD,
    OVERWRITE,
}
