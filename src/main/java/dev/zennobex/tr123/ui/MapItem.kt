package dev.zennobex.tr123.ui

/** One engine item on the map: its mark [kind], world position and [state] (0 = closed door). */
class MapItem(val kind: Int, val x: Int, val y: Int, val z: Int, val state: Int)
