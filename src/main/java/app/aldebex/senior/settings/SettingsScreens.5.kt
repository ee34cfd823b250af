package app.aldebex.senior.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.senior.R
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorScreen

// The About screen lists the bundled third-party components and shows the licence
// text of the one the user opens, read from the app's assets.
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val items = remember { ThirdParty.ALL }
    // Holds the file name of the one expanded licence, or null when none is open; opening another
    // card collapses the previous one.
    var open by remember { mutableStateOf<String?>(null) }
    SeniorScreen(title = stringResource(R.string.about_title), onBack = onBack) {
        BodyText(text = stringResource(R.string.about_body))
        items.forEach { p ->
            SeniorCard {
                Text(p.name, color = AldebexTheme.colors.text, style = AldebexTheme.type.title)
                Text(p.line, color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.caption)
                // Cards are matched by file, so items sharing a file expand together. The text is
                // read only while its card is open and is kept across recompositions, not re-read.
                if (open == p.file) {
                    // An unreadable licence asset shows as empty text.
                    val text = remember(p.file) {
                        runCatching {
                            // The path is relative to the assets root, so each file must sit under
                            // a licenses folder there.
                            context.assets.open("licenses/${p.file}").bufferedReader().readText()
                        }.getOrDefault("")
                    }
                    Text(text, color = AldebexTheme.colors.text, style = AldebexTheme.type.caption)
                } else {
                    BigButton(
                        text = p.licence,
                        onClick = { open = p.file },
                        modifier = Modifier.fillMaxWidth(),
                        style = BigButtonStyle.SECONDARY,
                    )
                }
            }
        }
        Text(
            stringResource(R.string.settings_version, PersianDigits.toPersian("0.1.0")),
            color = AldebexTheme.colors.textSecondary,
            style = AldebexTheme.type.caption,
        )
    }
}
