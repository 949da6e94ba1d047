/*
 * Fetches a game's native save slot rows and parses them into SaveSlot values.
 */
package dev.zennobex.tr123.ui

import dev.zennobex.tr123.NativeBridge

/**
 * Short rows are dropped, but any thrown exception, such as a non-numeric field, makes the whole
 * list empty.
 */
fun loadSaveSlots(game: Int): List<SaveSlot> =
    runCatching { NativeBridge.saveSlots(game).mapNotNull(SaveSlot::parse) }
        .getOrDefault(emptyList())
