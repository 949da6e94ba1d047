package dev.zennobex.tr123.ui

/**
 * Inventory page categories with their display labels.
 */
enum class InvCategory(val label: String) { WEAPONS("Weapons"), KEYS("Key items"), OTHER("Other") }
