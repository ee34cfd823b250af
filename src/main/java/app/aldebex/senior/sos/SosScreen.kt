/*
 * Renders the SOS screen from the alert state held by the container's sos object, switching
 * between an idle summary, a countdown and an active alert. The composable collects several flows
 * (alert state, ending, sync status, settings, network) with lifecycle awareness and recomposes
 * whenever any of them changes. User actions call straight back into the sos object, and cancel or
 * resolve also call onBack to leave the screen. The helpers sosHeadline and sosBackendLine pick
 * string resources from plain values, keeping those choices outside composition; sosEndedLine
 * returns a SosLine that the screen resolves against its own context.
 */
package app.aldebex.senior.sos

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.senior.R
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.GoHomeButton
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.QuickButton
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.Tone

/**
 * [SosScreen] — the SOS journey as driven by the alert state: the [SosState.Countdown],
 * then the [SosState.Active] alert with its call targets, then [SosState.Idle] with a line
 * telling how the alert ended.
 */
@Composable
fun SosScreen(onBack: () -> Unit) {
    // Every alert action on this screen goes through c.sos, so the displayed state and the buttons
    // share one source.
    val c = LocalContainer.current
    val ctx = LocalContext.current
    val sos by c.sos.state.collectAsStateWithLifecycle()
    // The ending is read only in the Idle branch, to word the closing line once an alert has run
    // here.
    val ending by c.sos.ending.collectAsStateWithLifecycle()
    val sync by c.sync.status.collectAsStateWithLifecycle()
    // Settings start as null, so circleEnabled reads as false until the first value arrives, and
    // the backend line briefly reports the circle as not enabled.
    val settings by c.settings.settings.collectAsStateWithLifecycle(initialValue = null)
    // The flow is wrapped in remember so recomposition does not create and re-collect a new flow;
    // it assumes online until the first value arrives.
    val netOnline by remember { c.deviceStatus.online() }
        .collectAsStateWithLifecycle(initialValue = true)
    val colors = AldebexTheme.tokens.colors
    val type = AldebexTheme.tokens.type

    // Remember that an alert ran on this screen, so the idle state can report how it ended.
    var seen by remember { mutableStateOf(false) }
    // Once any non-idle state has been seen, the flag stays true for as long as this screen stays
    // composed. Reopening the screen starts it at false, so an idle alert with no history shows
    // nothing.
    if (sos !is SosState.Idle) seen = true

    // Back cancels only a running countdown.
    BackHandler(enabled = sos is SosState.Countdown) { c.sos.cancel() }

    // verticalScroll is applied after the insets and padding, so the content scrolls inside them;
    // a long contact list in the Active branch needs this.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Copying the delegated property into a local lets the branches below smart-cast s to
        // Countdown or Active.
        when (val s = sos) {
            // Nothing is shown unless an alert ran here; then say how it ended.
            SosState.Idle -> if (seen) {
                // The idle summary appears only after a countdown or active alert was observed on
                // this screen, so a first visit to an idle screen stays blank.
                Spacer(Modifier.height(24.dp))
                Text(
                    text = sosEndedLine(ending).text(ctx),
                    style = type.headline,
                    color = colors.text,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { heading() },
                )
                GoHomeButton()
            }

            // The countdown: a big number and a big cancel button; Back cancels too (see above).
            is SosState.Countdown -> {
                Spacer(Modifier.height(24.dp))
                Text(
                    stringResource(R.string.sos_title),
                    style = type.headline,
                    color = colors.danger,
                    modifier = Modifier.semantics { heading() },
                )
                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .clip(CircleShape)
                        .background(colors.danger),
                    contentAlignment = Alignment.Center,
                ) {
                    // The assertive live region makes screen readers announce every change of the
                    // seconds count, not only the first.
                    Text(
                        text = PersianDigits.toPersian(s.secondsLeft),
                        style = type.display,
                        fontSize = 96.sp,
                        color = colors.onDanger,
                        modifier = Modifier.semantics {
                            liveRegion = LiveRegionMode.Assertive
                        },
                    )
                }
                // The same count is repeated in a full sentence, so the state can be read without
                // the big number.
                Text(
                    text = stringResource(
                        R.string.sos_countdown,
                        PersianDigits.toPersian(s.secondsLeft),
                    ),
                    style = type.title,
                    color = colors.text,
                    textAlign = TextAlign.Center,
                )
                // Unlike Back, which only cancels, this button cancels and also navigates away
                // through onBack.
                QuickButton(
                    text = stringResource(R.string.sos_cancel),
                    onClick = {
                        c.sos.cancel()
                        onBack()
                    },
                    icon = AldebexIcons.close,
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    height = 96.dp,
                )
            }

            // The alert is out: acknowledgements, contacts to call, and the way to resolve it.
            is SosState.Active -> {
                // The icon carries a null content description because the headline below states
                // the same thing.
                Box(
                    modifier = Modifier
                        .size(96.dp)
                        .clip(CircleShape)
                        .background(colors.danger),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(AldebexIcons.sos, null, tint = colors.onDanger, modifier = Modifier.size(56.dp))
                }
                Text(
                    stringResource(sosHeadline(s)),
                    style = type.headline,
                    color = colors.text,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.semantics { heading() },
                )

                // Acknowledgements as positive banners.
                for (name in s.ackNames) {
                    // One banner per entry in ackNames, in list order, so a repeated name shows
                    // twice.
                    InfoBanner(name, tone = Tone.OK, icon = AldebexIcons.heart)
                }

                // Which contact is currently being called.
                val targets = c.sos.chainTargets
                // getOrNull keeps an out-of-range chainIndex from throwing. For example, index 3
                // with two targets simply shows no "calling" banner.
                targets.getOrNull(s.chainIndex)?.let { cur ->
                    InfoBanner(stringResource(R.string.sos_calling, cur.name), tone = Tone.INFO, icon = AldebexIcons.call)
                }

                // With no targets, this warning replaces the call, next and manual SMS controls,
                // all of which depend on the list.
                if (targets.isEmpty()) {
                    InfoBanner(stringResource(R.string.sos_no_contacts), tone = Tone.WARN)
                }

                // SMS status; when the automatic send failed, offer the manual compose path.
                when (s.smsSent) {
                    true -> InfoBanner(
                        stringResource(R.string.sos_sms_sent),
                        tone = Tone.OK,
                        icon = AldebexIcons.message,
                    )
                    null -> InfoBanner(
                        stringResource(R.string.sos_sms_sending),
                        tone = Tone.INFO,
                        icon = AldebexIcons.message,
                    )
                    // A failed automatic SMS offers manual compose only when there is at least one
                    // contact to address it to.
                    false -> if (targets.isNotEmpty()) {
                        val composeLabel = stringResource(R.string.sos_sms_manual)
                        // Keyed on c and ctx, the click lambda stays the same object across
                        // recompositions and is rebuilt only if the container or context changes.
                        val openCompose = remember(c, ctx) {
                            {
                                // If manualSmsIntent returns null, the tap does nothing.
                                c.sos.manualSmsIntent()?.let { Telephony.start(ctx, it) }
                                // Ending with Unit makes the lambda return Unit rather than the
                                // value of the let chain.
                                Unit
                            }
                        }
                        BigButton(
                            text = composeLabel,
                            onClick = openCompose,
                            icon = SeniorIcons.send,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // The family-circle backend status.
                InfoBanner(
                    stringResource(
                        sosBackendLine(
                            sent = s.backendSent,
                            circleEnabled = settings?.circleEnabled == true,
                            online = netOnline,
                        ),
                    ),
                    tone = if (s.backendSent) Tone.OK else Tone.INFO,
                    icon = AldebexIcons.users,
                )

                // Tap-to-call buttons; the contact currently in the chain is emphasized.
                targets.forEachIndexed { i, t ->
                    QuickButton(
                        text = stringResource(R.string.sos_call_person, t.name),
                        onClick = { c.sos.call(i) },
                        icon = AldebexIcons.call,
                        modifier = Modifier.fillMaxWidth(),
                        style = if (i == s.chainIndex) BigButtonStyle.PRIMARY else BigButtonStyle.SECONDARY,
                    )
                }
                // Skipping to the next contact only makes sense with two or more targets.
                if (targets.size > 1) {
                    QuickButton(
                        text = stringResource(R.string.sos_next),
                        onClick = c.sos::nextContact,
                        icon = SeniorIcons.forward,
                        modifier = Modifier.fillMaxWidth(),
                        style = BigButtonStyle.SECONDARY,
                    )
                }
                // Emergency services.
                QuickButton(
                    text = stringResource(R.string.sos_emergency),
                    onClick = { c.sos.dialEmergency() },
                    icon = SeniorIcons.ambulance,
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.DANGER,
                )
                // Resolve the alert and leave the screen.
                BigButton(
                    text = stringResource(R.string.sos_ok),
                    onClick = {
                        c.sos.resolve()
                        onBack()
                    },
                    icon = AldebexIcons.check,
                    style = BigButtonStyle.SUCCESS,
                    modifier = Modifier.fillMaxWidth(),
                )

                // This caption follows the sync status rather than netOnline, which feeds only the
                // backend line.
                if (sync.offline) {
                    Text(
                        stringResource(R.string.offline_short),
                        style = type.caption,
                        color = colors.textSecondary,
                    )
                }
            }
        }
    }
}

/**
 * The headline of an active alert: pending until either the backend or the SMS has
 * confirmed that it was sent.
 */
fun sosHeadline(s: SosState.Active): Int = when {
    // The alert counts as confirmed if either channel succeeded. For example, backendSent false
    // with smsSent null gives the pending text, while smsSent true gives the active text even
    // though the backend has not sent.
    s.backendSent || s.smsSent == true -> R.string.sos_active
    else -> R.string.sos_active_pending
}

/**
 * What the backend line reports about the family-circle server: sent, not enabled,
 * still sending, or waiting for the network.
 */
fun sosBackendLine(sent: Boolean, circleEnabled: Boolean, online: Boolean): Int = when {
    // Order matters: a completed send wins even when the circle is disabled in settings.
    sent -> R.string.sos_backend_sent
    // With the circle disabled, the network state is not consulted.
    !circleEnabled -> R.string.sos_backend_none
    // For example, sent false, circleEnabled true and online false falls through to the waiting
    // text.
    online -> R.string.sos_backend_sending
    else -> R.string.sos_backend_waiting
}

/**
 * What a finished alert says, depending on how it ended. Returned unresolved so the
 * screen can render it against its own context.
 */
fun sosEndedLine(ending: SosEnding?): SosLine = when (ending) {
    // For ClosedElsewhere, a blank or null name falls back to the generic closed line. For
    // example, by = "  " gives sos_closed, while a non-blank name is passed along with
    // sos_closed_by.
    SosEnding.Cancelled -> SosLine(R.string.sos_cancelled)
    is SosEnding.ClosedElsewhere -> ending.by?.takeIf { it.isNotBlank() }
        ?.let { SosLine(R.string.sos_closed_by, it) }
        ?: SosLine(R.string.sos_closed)
    // A missing ending, such as before the ending flow has reported one, reads the same as closing
    // it here.
    SosEnding.ClosedByHer, null -> SosLine(R.string.sos_closed)
}
