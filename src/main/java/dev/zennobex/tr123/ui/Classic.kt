package dev.zennobex.tr123.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The classic look's colours and text styles, read from the current [ThemeState.palette]. */
object Classic {
    val stoneDark: Color get() = ThemeState.palette.stoneDark
    val stone: Color get() = ThemeState.palette.stone
    val bronze: Color get() = ThemeState.palette.accent
    val bronzeLight: Color get() = ThemeState.palette.accentLight
    val torch: Color get() = ThemeState.palette.highlight
    val parchment: Color get() = ThemeState.palette.text
    val muted: Color get() = ThemeState.palette.muted

    val title: TextStyle
        get() = TextStyle(color = bronzeLight, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Bold, fontSize = 40.sp)
    val heading: TextStyle
        get() = TextStyle(color = bronzeLight, fontFamily = FontFamily.Serif, fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
    val body: TextStyle get() = TextStyle(color = parchment, fontSize = 16.sp)
    val small: TextStyle get() = TextStyle(color = muted, fontSize = 13.sp)
}
