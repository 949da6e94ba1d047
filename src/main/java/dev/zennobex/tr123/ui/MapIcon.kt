package dev.zennobex.tr123.ui

/** Icons for the map controls. */
internal enum class MapIcon { UP, DOWN, PLUS, MINUS, FOLLOW }
