package app.aldebex.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role

/**
 * Speaks a tapped control's label aloud. The app provides one that hands the label to its speech
 * queue; the default says nothing, so components work without a provider.
 */
val LocalLabelSpeaker = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * A button-role click that first speaks [label] through [LocalLabelSpeaker], so a senior hears
 * what was pressed, then runs [onClick]. [label] is also the accessibility action's label; the
 * caller still sets the node's contentDescription. With [haptics] the tap also gives a short
 * vibration.
 */
fun Modifier.aldebexClickable(
    label: String,
    haptics: Boolean = false,
    onClick: () -> Unit,
): Modifier = composed {
    val speak = LocalLabelSpeaker.current
    val haptic = LocalHapticFeedback.current
    clickable(onClickLabel = label, role = Role.Button) {
        if (haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        speak(label)
        onClick()
    }
}
