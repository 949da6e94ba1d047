package dev.zennobex.tr123.ui

/** A pending action: none, load or overwrite. */
enum class Pending {
    NONE,
    LOAD,
    OVERWRITE,
}
