package app.aldebex.senior.talk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.Link
import app.aldebex.model.TalkScopes
import app.aldebex.senior.R
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.QuickButton
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.Tone

import kotlinx.coroutines.launch

/**
 * One card per linked member with pending talk scope requests, letting the senior allow or refuse
 * them. A warning banner is shown when the last answer could not be sent.
 */
@Composable
fun TalkAskCards(members: List<Link>) {
    val container = LocalContainer.current
    val scope = rememberCoroutineScope()
    // This flag is shared too, so the banner reflects only the most recent answer from any card.
    var failed by remember { mutableStateOf(false) }
    // This flag is shared by every card, so while one member's answer is in flight, taps on all
    // cards are ignored.
    var busy by remember { mutableStateOf(false) }

    for (member in members) {
        val asked = TalkScopes.pendingAsks(member)
        // Members with nothing pending get no card at all.
        if (asked.isEmpty()) continue
        SeniorCard(title = stringResource(R.string.talk_ask_label, member.memberName)) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(
                        R.string.talk_ask_body,
                        member.memberName,
                        stringResource(TalkAsks.label(asked)),
                    ),
                    style = AldebexTheme.type.title,
                    color = AldebexTheme.colors.text,
                )
                asked.forEach { ask ->
                    Text(
                        stringResource(TalkAsks.description(ask)),
                        style = AldebexTheme.type.body,
                        color = AldebexTheme.colors.textSecondary,
                    )
                }
                // Taps are ignored while an answer is still being sent.
                QuickButton(
                    text = stringResource(R.string.talk_ask_yes),
                    onClick = {
                        if (!busy) scope.launch {
                            busy = true
                            // A true result clears an earlier warning, and a false one sets it.
                            failed = !TalkAsks.answer(container, member, asked)
                            // The flag is cleared only after the answer returns, so buttons stay
                            // inert until then.
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SUCCESS,
                    icon = AldebexIcons.check,
                    height = 72.dp,
                )
                QuickButton(
                    text = stringResource(R.string.talk_ask_no),
                    onClick = {
                        if (!busy) scope.launch {
                            busy = true
                            // Refusing sends an empty scope list, which grants none of the asked
                            // scopes.
                            failed = !TalkAsks.answer(container, member, emptyList())
                            busy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.close,
                    height = 72.dp,
                )
            }
        }
    }

    // The banner is drawn once, below all cards, rather than inside the card that failed.
    if (failed) InfoBanner(stringResource(R.string.talk_ask_failed), tone = Tone.WARN)
}
