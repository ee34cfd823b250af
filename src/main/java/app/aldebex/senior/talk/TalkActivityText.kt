/*
 * Builds the feed sentence for two kinds of logged talk event. For a session it gives either a
 * missed line or a PTT or call line with a duration. For an access change it picks asked, granted
 * or declined wording, with a label built from the event's scopes.
 */
package app.aldebex.senior.talk

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.EventPayload
import app.aldebex.model.Scope
import app.aldebex.model.TalkAccessChange
import app.aldebex.model.TalkMode
import app.aldebex.senior.R

/**
 * Feed-line wording for a finished talk session.
 */
@Composable
fun talkActivityText(p: EventPayload.TalkSessionLogged, name: String): String =
    if (!p.connected) {
        stringResource(R.string.act_talk_missed, name)
    } else {
        // The duration is truncated to whole seconds with a floor of 1, so a 400 ms connected
        // session reads as one second rather than zero.
        val seconds = (p.durationMs / 1000).toInt().coerceAtLeast(1)
        val span = if (seconds >= 60) {
            // Adding 30 before dividing rounds to the nearest minute: 89 s gives 1 minute and 90 s
            // gives 2.
            stringResource(R.string.talk_minutes, PersianDigits.toPersian((seconds + 30) / 60))
        } else {
            stringResource(R.string.talk_seconds, PersianDigits.toPersian(seconds))
        }
        stringResource(
            if (p.mode == TalkMode.PTT) R.string.act_talk_ptt else R.string.act_talk_call,
            name,
            span,
        )
    }

@Composable
fun talkAccessText(p: EventPayload.TalkAccessChanged, name: String): String {
    // Scope ids that Scope.fromId does not recognise are dropped. If none are left, the label
    // falls back to CALL_DIRECT.
    val scopes = p.scopes.mapNotNull(Scope::fromId)
    val what = stringResource(TalkAsks.label(scopes.ifEmpty { listOf(Scope.CALL_DIRECT) }))
    return stringResource(
        when (p.change) {
            TalkAccessChange.ASKED -> R.string.act_talk_asked
            TalkAccessChange.GRANTED -> R.string.act_talk_granted
            TalkAccessChange.DECLINED -> R.string.act_talk_declined
        },
        name,
        what,
    )
}
