package app.aldebex.senior.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.SosBar
import app.aldebex.designsystem.components.WholeWordsText
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.R

/**
 * The frame of every inner screen: a back button (when [onBack] is given) and the [title] as a
 * heading, the [content] in a scrolling column, and — on a set-up phone ([configured]) whose
 * senior turned the SOS button on — the SOS bar pinned at the bottom.
 */
@Composable
fun SeniorScreen(
    title: String,
    onBack: (() -> Unit)? = null,
    configured: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val t = AldebexTheme.tokens
    Column(
        Modifier
            .fillMaxSize()
            .background(t.colors.background)
            .safeDrawingPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow points right, which is backwards in a right-to-left layout.
            if (onBack != null) RoundIconButton(SeniorIcons.back, stringResource(R.string.back), onBack)
            WholeWordsText(
                title,
                color = t.colors.text,
                style = t.type.headline,
                modifier = Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = true) { heading() },
            )
        }
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
        if (configured && LocalSosButton.current) {
            val actions = LocalAppActions.current
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { SosBar(onSos = actions.onSos) }
        }
    }
}

/** A full-width button back to the home page, for the end of a task. */
@Composable
fun GoHomeButton() {
    val actions = LocalAppActions.current
    BigButton(
        stringResource(R.string.home),
        onClick = actions.onHome,
        modifier = Modifier.fillMaxWidth(),
        style = BigButtonStyle.SECONDARY,
        icon = AldebexIcons.home,
    )
}
