package dev.zennobex.tr123

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.zennobex.tr123.ui.Classic

/**
 * Full-width, 72 dp tall primary action. The label is upper-cased and drawn in the heading style
 * at 24 sp, using the same bronze-on-dark colours as ClassicButton.
 */
@Composable
fun BigButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp),
        enabled = enabled,
        shape = CutCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Classic.bronze, contentColor = Classic.stoneDark),
    ) { Text(label.uppercase(), style = Classic.heading.copy(color = Classic.stoneDark, fontSize = 24.sp)) }
}

/**
 * Compact variant that sizes to its content, with smaller cut corners and the body text style. It
 * is enabled unless told otherwise.
 */
@Composable
fun ClassicButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = CutCornerShape(6.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Classic.bronze, contentColor = Classic.stoneDark),
    ) { Text(label.uppercase(), style = Classic.body.copy(color = Classic.stoneDark)) }
}
