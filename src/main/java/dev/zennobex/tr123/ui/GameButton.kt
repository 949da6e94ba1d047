/*
 * Draws a cut-corner menu button whose fill and rim turn brighter, with a thicker rim, while it is
 * focused and enabled. When disabled, it fades to 40% opacity and ignores clicks. Focus is read
 * from the same interaction source the clickable writes to.
 */
package dev.zennobex.tr123.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Themed menu button: dark translucent stone with a bronze rim, cut-corner shape,
 * and a torch-amber rim when focused. Honors [enabled] (dims and ignores input).
 *
 * @param textHeight the text height handed to [GameText].
 */
@Composable
fun GameButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textHeight: Dp = 18.dp,
    onClick: () -> Unit,
) {
    // Remembered so the clickable below keeps reporting focus into the same source across
    // recompositions.
    val source = remember { MutableInteractionSource() }
    // Reading the value subscribes to focus changes, so the gradient, rim colour and rim width
    // recompose as focus moves.
    val focused = source.collectIsFocusedAsState().value
    val shape = CutCornerShape(7.dp)
    // Alpha comes first so one setting dims fill, rim and label together. Padding comes last,
    // inside the border and clickable area.
    Box(
        modifier = modifier
            .alpha(if (enabled) 1f else 0.4f)
            .background(
                Brush.verticalGradient(
                    if (focused && enabled) listOf(Classic.bronze.copy(alpha = 0.55f), Classic.stoneDark.copy(alpha = 0.9f))
                    else listOf(Classic.stone.copy(alpha = 0.85f), Classic.stoneDark.copy(alpha = 0.95f)),
                ),
                shape,
            )
            .border(if (focused && enabled) 2.dp else 1.dp,
                if (focused && enabled) Classic.torch else Classic.bronze, shape)
            .clickable(interactionSource = source, indication = null, enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label uses the heading style at 17 sp, and textHeight is passed to GameText as-is.
        GameText(label, textHeight, Classic.heading.copy(fontSize = 17.sp))
    }
}
