package app.aldebex.senior.talk

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.aldebex.model.Link
import app.aldebex.model.Scope
import app.aldebex.model.TalkScopes
import app.aldebex.network.ApiResult
import app.aldebex.senior.AppContainer
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.NotificationIds
import app.aldebex.senior.voice.SpeechPriority
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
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
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.QuickButton
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.Tone

/**
 * Grant request/approve flow. A relative asks for talk scopes on a link;
 * the senior answers by granting them. Fresh asks are announced with a
 * BigTextStyle notification and, when voice-first is on, read aloud.
 */
object TalkAsks {
    // -- Label + answer helpers ------------------------------------------

    /** Which short label covers the combination a relative just asked for
     *  or a senior just granted — both-together gets the "both" copy. */
    fun label(scopes: List<Scope>): Int = when {
        // Checked before the single-scope cases, or a request holding both would match VOICE_PTT
        // and get the single label. An empty list falls through to the call-direct label.
        scopes.containsAll(TalkScopes.ALL) -> R.string.talk_both
        scopes.contains(Scope.VOICE_PTT) -> R.string.scope_voice_ptt
        else -> R.string.scope_call_direct
    }

    /**
     * Any scope other than VOICE_PTT gets the call-direct description.
     */
    fun description(scope: Scope): Int = when (scope) {
        Scope.VOICE_PTT -> R.string.scope_voice_ptt_desc
        else -> R.string.scope_call_direct_desc
    }

    /** The senior answers by granting exactly [grant]. On success the
     *  link returned by the server is stored in the circle; a failure
     *  there doesn't change the result. */
    suspend fun answer(c: AppContainer, link: Link, grant: List<Scope>): Boolean {
        val result = c.api.talk.answerAsk(link.id, grant)
        if (result is ApiResult.Success) {
            // A failure storing the link locally is swallowed so the result reflects only the
            // server's answer.
            runCatching { c.circle.upsertFromServer(result.value) }
        }
        return result is ApiResult.Success
    }

    // -- Senior-side: a relative asked ------------------------------------

    /** Watches the circle's members for a `pendingAsks` slot that
     *  wasn't in the previous snapshot — a fresh ask. The first emission
     *  only seeds the baseline, so asks that already exist when the app
     *  opens aren't announced; a slot already seen does not re-notify. */
    fun watch(c: AppContainer): Job = c.appScope.launch {
        // Null means no baseline yet. The first emission only seeds it and announces nothing.
        var known: Set<String>? = null
        c.circle.members.collect { members ->
            val now = members
                .flatMap { m -> TalkScopes.pendingAsks(m).map { "${m.id}:${it.id}" } }
                .toSet()
            // Keys pair member id with ask id, so equal ask ids on different members stay
            // distinct. An ask that disappears leaves the set and is announced again if it
            // returns.
            val baseline = known
            if (baseline != null) {
                // One announcement per member, even when several of their asks are new.
                members.filter { m ->
                    TalkScopes.pendingAsks(m).any { "${m.id}:${it.id}" !in baseline }
                }.forEach { m -> announce(c, m) }
            }
            known = now
        }
    }

    /** A BigTextStyle notification on the family channel that opens the
     *  who-sees screen, plus a read-aloud when voice-first is enabled and
     *  it isn't quiet hours. */
    private suspend fun announce(c: AppContainer, member: Link) {
        // The label covers all of the member's pending asks, not only the new ones.
        val label = c.app.getString(label(TalkScopes.pendingAsks(member)))
        val body = c.app.getString(R.string.talk_ask_body, member.memberName, label)
        val tap = PendingIntent.getActivity(
            c.app, 43,
            Intent(c.app, MainActivity::class.java)
                .setAction("app.aldebex.senior.OPEN_WHO_SEES")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The id is keyed per member, so a later ask from the same relative replaces the earlier
        // notification.
        Channels.post(
            c.app,
            NotificationIds.family("talk-ask-${member.id}"),
            NotificationCompat.Builder(c.app, "family")
                .setSmallIcon(R.drawable.ic_stat_aldebex)
                .setContentTitle(c.app.getString(R.string.talk_ask_label, member.memberName))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(tap),
        )
        // The notification is posted regardless. Only the spoken copy depends on voice-first and
        // quiet hours.
        if (c.voiceFirst.enabled && !c.inQuietHours()) {
            c.speech.say(
                body + " \u062c\u0648\u0627\u0628 \u0631\u0627 \u0631\u0648\u06cc \u0635\u0641\u062d\u0647 \u0628\u0627 \u0644\u0645\u0633 \u0628\u062f\u0647\u06cc\u062f.",
                SpeechPriority.MESSAGE,
            )
        }
    }
}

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
