package dev.zennobex.tr123.ui

/** One secret on the map: its cell, height and index. */
class MapSecret(val cx: Int, val cz: Int, val h: Int, val index: Int)
