package dev.zennobex.tr123.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Shared theme state: palette is derived from the selected game. */
object ThemeState {
  /** Explicit theme selection: a game number (1-3) or 0 = System (follow running game). */
  var choice by mutableIntStateOf(0)
  /** The game currently running, or 0 when none. */
  var runningGame by mutableIntStateOf(0)

  /** Whether the classic theme is enabled. */
  var classic by mutableStateOf(false)

  /** The game currently in focus. Fallback for [activeGame] when there's no explicit choice
   *  and no running game. */
  var preferredGame by mutableIntStateOf(1)

  /** The effective theme game: an explicit choice wins, then the running game, then
   *  [preferredGame]; defaults to TR1 when none of them is a valid game. */
  val activeGame: Int
    get() = when {
      // An explicit choice overrides a running game; any value outside 1..3, including 0 (System),
      // falls through.
      choice in 1..3 -> choice
      runningGame in 1..3 -> runningGame
      // An out-of-range preferredGame falls through to TR1.
      preferredGame in 1..3 -> preferredGame
      else -> 1
    }

  /**
   * Indexing is safe because activeGame is always 1..3, so activeGame - 1 is 0..2 and matches the
   * three palettes; adding a game means adding both a palette and widening every range check. For
   * example, choice 0 and runningGame 2 give index 1, the TR2 palette.
   */
  val palette: Palette
    get() = palettes[activeGame - 1]

  /** One immutable colour set per game. */
  private val palettes = listOf(
    Palette(                                         // Tomb Raider 1 — stone / brass
      Color(0xFF15110D),
      Color(0xFF2A221A),
      Color(0xFFB0823F),
      Color(0xFFE2B86A),
      Color(0xFF6E4E22),
      Color(0xFFF2A33A),
      Color(0xFFE8DCC0),
      Color(0xFF9C8E76),
    ),
    Palette(                                         // Tomb Raider 2 — jade
      Color(0xFF0B130D),
      Color(0xFF1A2A1D),
      Color(0xFF3F9C46),
      Color(0xFF8EDC7E),
      Color(0xFF1F5426),
      Color(0xFFC6F08A),
      Color(0xFFDDEBD8),
      Color(0xFF86A08A),
    ),
    Palette(                                         // Tomb Raider 3 — ember / copper
      Color(0xFF140B08),
      Color(0xFF2C1810),
      Color(0xFFC8662A),
      Color(0xFFF6EDE3),
      Color(0xFF6E2E12),
      Color(0xFFFF9A3C),
      Color(0xFFF1E4D6),
      Color(0xFFA88F7E),
      // Theme-owned Game Select colours for TR3.
      listOf(
        Color(0xFFFFE39A),
        Color(0xFFF5A648),
        Color(0xFFC9581E),
      ),
    ),
  )
}
