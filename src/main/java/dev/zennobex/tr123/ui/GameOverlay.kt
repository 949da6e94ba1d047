package dev.zennobex.tr123.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import dev.zennobex.tr123.AppState
import dev.zennobex.tr123.GameActivity
import dev.zennobex.tr123.NativeBridge
import kotlinx.coroutines.delay

/**
 * Shown only while options are open; a lower-screen request falls back to this screen when no
 * second display is present.
 */
fun overlayVisible(activity: Activity): Boolean =
    AppState.optionsOpen && (!AppState.lowerScreen || AppState.secondDisplay(activity) == null)

@Composable
fun GameOverlay(activity: Activity) {
    val visible = overlayVisible(activity)
    // Keyed on visible, so pause and focus follow every show and hide; the engine is paused only
    // while a game runs.
    LaunchedEffect(visible) {
        if (AppState.inGame) NativeBridge.setPaused(visible)
        // Hand input focus to the overlay while it is visible, back to the game otherwise.
        (activity as? GameActivity)?.overlayFocus(visible)
    }
    // Always unpause the engine if this overlay leaves composition.
    DisposableEffect(Unit) { onDispose { NativeBridge.setPaused(false) } }
    // The effects above are registered before this return, so hiding still unpauses and hands
    // focus back.
    if (!visible) return

    // Grab input focus when the overlay appears, retrying up to 10 times: take focus
    // back on the host view first, then request it for the menu.
    val focusRequester = remember { FocusRequester() }
    val view = LocalView.current
    // Each try waits 50 ms so OptionsPanel can attach the requester first; runCatching keeps a
    // failed request from ending the loop. Gives up after about 500 ms.
    LaunchedEffect(Unit) {
        repeat(10) {
            delay(50)
            view.requestFocusFromTouch()
            if (runCatching { focusRequester.requestFocus() }.isSuccess && view.hasFocus()) return@LaunchedEffect
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.6f)),
        contentAlignment = Alignment.Center,
    ) {
        BronzePanel(
            modifier = Modifier
                .widthIn(max = 720.dp)
                .fillMaxHeight()
                .padding(vertical = 16.dp),
        ) {
            // Scroll the panel so taller menus don't clip.
            Box(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OptionsPanel(activity, focusRequester)
            }
        }
    }
}
