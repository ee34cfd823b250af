/*
 * Compose screens for the senior user's circle: the member list with pending requests, the
 * link-code screen, reviewing one request, editing or revoking one member, a "who sees what" view
 * and the activity log. Each screen collects view-model or container flows with
 * collectAsStateWithLifecycle and redraws from that state. Navigation is done by passing route
 * objects to the caller's navigate callback, or by calling onBack. The request and member screens
 * both use MemberViewModel, built under distinct keys ("req-" and "member-" plus the link id).
 */
package app.aldebex.senior.circle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.ContactAvatar
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.EditMode
import app.aldebex.model.Grant
import app.aldebex.model.GrantSet
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.ScopeKind
import app.aldebex.senior.R
import app.aldebex.senior.core.phoneForDisplay
import app.aldebex.senior.nav.ActivityRoute
import app.aldebex.senior.nav.LinkCodeRoute
import app.aldebex.senior.nav.LinkRequestRoute
import app.aldebex.senior.nav.MemberRoute
import app.aldebex.senior.nav.WhoSeesRoute
import app.aldebex.senior.nav.containerViewModel
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.talk.TalkAskCards
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.Tone
import java.time.ZoneId

/** One line of what a member may see: the location mode, then any viewing scopes that are on. */
@Composable
private fun seesSummary(grants: List<Grant>): String {
    // The first entry is always the location, even when its mode is off. Viewing scopes are added
    // only when they are on. For example, location plus STATUS_VIEW gives two entries joined by "
    // · ".
    val set = GrantSet(grants)
    return buildList {
        add(stringResource(R.string.scope_location) + ": " + stringResource(locationLabel(set.locationMode())))
        if (set.isOn(Scope.STATUS_VIEW)) add(stringResource(R.string.scope_status_view))
        if (set.isOn(Scope.MEDS_VIEW)) add(stringResource(R.string.scope_meds_view))
    }.joinToString(" · ")
}

/**
 * vm defaults to a CircleViewModel built from the container, so callers normally pass only
 * navigate and onBack.
 */
@Composable
fun CircleScreen(navigate: (Any) -> Unit, onBack: () -> Unit, vm: CircleViewModel = containerViewModel { c, _ -> CircleViewModel(c) }) {
    val members by vm.members.collectAsStateWithLifecycle()
    val requests by vm.requests.collectAsStateWithLifecycle()
    val connection by vm.connection.collectAsStateWithLifecycle()
    SeniorScreen(stringResource(R.string.circle_title), onBack) {
        BodyText(stringResource(R.string.circle_intro), large = true)
        // Say when the server connection is down or still coming up.
        when (connection) {
            // Only the offline banner has an action, and it asks the view model to connect again.
            Connection.OFFLINE -> InfoBanner(
                stringResource(R.string.circle_offline), tone = Tone.WARN,
                onAction = { vm.connect() },
            )
            Connection.CONNECTING -> InfoBanner(stringResource(R.string.circle_connecting), tone = Tone.INFO)
            // When online, no banner is shown.
            Connection.ONLINE -> Unit
        }
        // Pending requests come first, each opening its own review.
        if (requests.isNotEmpty()) {
            SectionTitle(stringResource(R.string.circle_requests))
            for (link in requests) {
                // A request row shows the relation as its subtitle and a trailing check icon. A
                // tap opens the review for that link id.
                BigListItem(
                    title = link.memberName,
                    subtitle = link.relationLabel,
                    leading = { ContactAvatar(link.memberName, size = 56.dp) },
                    trailing = { Icon(AldebexIcons.check, contentDescription = null) },
                    onClick = { navigate(LinkRequestRoute(link.id)) },
                )
            }
        }
        // TalkAskCards receives the whole member list, which may be empty.
        TalkAskCards(members)
        SectionTitle(stringResource(R.string.circle_members))
        // The empty state sits under the section title. The add button and the two links below it
        // still show.
        if (members.isEmpty()) {
            EmptyState(stringResource(R.string.circle_no_members), icon = AldebexIcons.users)
        }
        for (link in members) {
            // A member's title joins name and relation. The subtitle is the one-line summary of
            // their grants, and a tap opens that member's screen.
            BigListItem(
                title = "${link.memberName} · ${link.relationLabel}",
                subtitle = seesSummary(link.grants),
                leading = { ContactAvatar(link.memberName, size = 56.dp) },
                onClick = { navigate(MemberRoute(link.id)) },
            )
        }
        // The add button goes to the link-code screen, whose route takes no arguments.
        BigButton(
            text = stringResource(R.string.circle_add),
            onClick = { navigate(LinkCodeRoute) },
            modifier = Modifier.fillMaxWidth(),
            icon = SeniorIcons.qr,
        )
        BigListItem(
            title = stringResource(R.string.circle_who_sees),
            icon = AldebexIcons.eye,
            onClick = { navigate(WhoSeesRoute) },
        )
        BigListItem(
            title = stringResource(R.string.circle_activity),
            icon = SeniorIcons.history,
            onClick = { navigate(ActivityRoute) },
        )
    }
}

/** The code itself shown big, as text and as a QR. */
@Composable
fun LinkCodeScreen(onBack: () -> Unit, onRequest: (String) -> Unit = {}, vm: LinkCodeViewModel = containerViewModel { c, _ -> LinkCodeViewModel(c) }) {
    // t holds theme tokens for colours and type styles used in this screen's plain Text calls.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val t = AldebexTheme.tokens
    SeniorScreen(stringResource(R.string.link_code_title), onBack) {
        // The branches are checked in order: loading, then error or no code, then a used code,
        // then showing the code. The else branch can only run with a non-null code.
        when {
            ui.loading -> InfoBanner(stringResource(R.string.circle_connecting), tone = Tone.INFO)
            ui.error || ui.code == null -> {
                InfoBanner(stringResource(R.string.circle_offline), tone = Tone.WARN)
                BigButton(stringResource(R.string.circle_retry), { vm.refresh() }, Modifier.fillMaxWidth(), icon = SeniorIcons.refresh)
            }
            ui.usedBy != null -> {
                // Smart casts do not apply through the delegated ui value, so !! restates the null
                // check of the branch condition.
                val used = ui.usedBy!!
                val waiting = ui.outcome == CodeOutcome.WAITING
                InfoBanner(
                    stringResource(linkCodeUsedText(ui.outcome), used.memberName, used.relationLabel),
                    icon = AldebexIcons.users,
                    // A declined or closed request reads as plain info.
                    tone = if (ui.outcome == CodeOutcome.DECLINED || ui.outcome == CodeOutcome.CLOSED) Tone.INFO else Tone.OK,
                )
                // While it is waiting, the request can be opened for review.
                if (waiting) BigButton(
                    stringResource(R.string.link_code_see_request),
                    { onRequest(used.id) },
                    Modifier.fillMaxWidth(), icon = AldebexIcons.check,
                )
                // A new code can always be requested. The button is secondary while a request
                // waits, so that the see-request button stays the main action.
                BigButton(
                    stringResource(R.string.link_code_new), { vm.refresh() }, Modifier.fillMaxWidth(),
                    style = if (waiting) BigButtonStyle.SECONDARY else BigButtonStyle.PRIMARY,
                    icon = SeniorIcons.refresh,
                )
            }
            else -> {
                // The earlier branch already caught a null code, so this !! cannot fail.
                val code = ui.code!!
                BodyText(stringResource(R.string.link_code_body), large = true)
                SeniorCard {
                    Text(
                        linkCodeForDisplay(code.code),
                        color = t.colors.text, style = t.type.display, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    QrCode(
                        code.qrPayload,
                        Modifier.fillMaxWidth(0.8f).align(Alignment.CenterHorizontally),
                        stringResource(R.string.link_code_qr_desc),
                    )
                }
                if (ui.secondsLeft > 0) {
                    // The minutes are rounded up, so a code with any seconds left never shows
                    // zero. For example, 61 s gives (61+59)/60 = 2, 60 s gives 1 and 1 s gives 1.
                    val minutes = ((ui.secondsLeft + 59) / 60).toInt()
                    Text(
                        stringResource(R.string.link_code_expires, PersianDigits.toPersian(minutes)),
                        color = t.colors.textSecondary, style = t.type.body,
                    )
                } else {
                    // At zero or fewer seconds, the code and QR stay on screen but an expired
                    // warning replaces the countdown.
                    InfoBanner(stringResource(R.string.link_code_expired), tone = Tone.WARN)
                }
                BigButton(stringResource(R.string.link_code_new), { vm.refresh() }, Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY, icon = SeniorIcons.refresh)
            }
        }
    }
}

/**
 * Each CodeOutcome maps to its own string resource. The caller formats it with the member's name
 * and relation, and the exhaustive when makes any new outcome fail to compile until it is mapped.
 */
fun linkCodeUsedText(outcome: CodeOutcome): Int = when (outcome) {
    CodeOutcome.WAITING -> R.string.link_code_used
    CodeOutcome.JOINED -> R.string.link_code_joined
    CodeOutcome.DECLINED -> R.string.link_code_declined
    CodeOutcome.CLOSED -> R.string.link_code_closed
}

/** A pending link reviewed as a request: who asks, their note, and what they may see. */
@Composable
fun LinkRequestScreen(linkId: String, onBack: () -> Unit, vm: MemberViewModel = containerViewModel(key = "req-$linkId") { c, h -> MemberViewModel(c, h, linkId) }) {
    // link is read once per composition from the view model's state.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val link = ui.link
    SeniorScreen(stringResource(R.string.circle_request_title), onBack) {
        // Nothing is drawn until loading is done, so the missing banner cannot flash before the
        // link arrives.
        if (!ui.loaded) return@SeniorScreen
        // Links that are gone, or whose status is no longer PENDING, get only an info banner
        // instead of the review.
        if (link == null || link.status != LinkStatus.PENDING) {
            InfoBanner(stringResource(R.string.proposal_missing), tone = Tone.INFO)
            return@SeniorScreen
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ContactAvatar(link.memberName, size = 88.dp)
            Text(stringResource(R.string.link_request_who, link.memberName, link.relationLabel),
                color = AldebexTheme.colors.text, style = AldebexTheme.type.title)
        }
        // The masked phone number, when there is one.
        link.memberPhoneMasked?.let {
            BodyText(stringResource(R.string.link_request_phone, phoneForDisplay(it)), large = true)
        }
        // The note line appears only when the link carries a note.
        link.note?.let { BodyText(stringResource(R.string.link_request_note, it), large = true) }
        SectionTitle(stringResource(R.string.link_request_choose))
        // The picker shows ui.grants, and choices go back through a wrapper bound to this view
        // model, so they are set before approving.
        ScopePicker(ui.grants, LinkRequestSetGrant(vm))
        // onBack is handed to the view model rather than called here. Leaving the screen after
        // approving or rejecting is left to approve and reject.
        BigButton(
            text = stringResource(R.string.link_request_approve, link.relationLabel),
            onClick = { vm.approve(onBack) },
            modifier = Modifier.fillMaxWidth(), style = BigButtonStyle.SUCCESS, icon = AldebexIcons.check,
        )
        BigButton(stringResource(R.string.link_request_reject), { vm.reject(onBack) }, Modifier.fillMaxWidth(),
            style = BigButtonStyle.SECONDARY, icon = AldebexIcons.close)
    }
}

/** One member: what they see, the scope picker, and revoking. */
@Composable
fun MemberScreen(linkId: String, onBack: () -> Unit, vm: MemberViewModel = containerViewModel(key = "member-$linkId") { c, h -> MemberViewModel(c, h, linkId) }) {
    // This screen is keyed separately from the request review, even for the same link id.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val link = ui.link
    // The title falls back to the circle title while the link has not loaded.
    SeniorScreen(link?.let { "${it.memberName} · ${it.relationLabel}" } ?: stringResource(R.string.circle_title), onBack) {
        // Nothing below the title is drawn until the link is loaded and found.
        if (!ui.loaded || link == null) return@SeniorScreen
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ContactAvatar(link.memberName, size = 72.dp)
            Text(seesSummary(ui.grants), color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.body)
        }
        TalkAskCards(listOf(link))
        // The banner turns to a saved confirmation with an OK tone when ui.saved is set. Otherwise
        // it gives the info text.
        InfoBanner(
            if (ui.saved) stringResource(R.string.member_saved) else stringResource(R.string.member_instant),
            tone = if (ui.saved) Tone.OK else Tone.INFO,
        )
        // Scope changes go through a wrapper bound to this view model, in the same way as on the
        // request screen.
        ScopePicker(ui.grants, MemberScreenSetGrant(vm))
        // confirmRevoke decides whether the confirm sheet or the revoke button is shown, never
        // both. The ask and cancel wrappers are the handlers that set and clear it here.
        if (ui.confirmRevoke) {
            // Revoking asks once more before it happens.
            ConfirmSheet(
                question = stringResource(R.string.member_revoke_confirm, link.memberName),
                onConfirm = { vm.revoke(onBack) },
                onCancel = MemberScreenCancelRevoke(vm),
            )
        } else {
            BigButton(stringResource(R.string.member_revoke), MemberScreenAskRevoke(vm), Modifier.fillMaxWidth(),
                style = BigButtonStyle.DANGER, icon = SeniorIcons.exit)
        }
    }
}

/** "Who sees what": the ring read sideways, by what each person may see. */
@Composable
fun WhoSeesScreen(navigate: (Any) -> Unit, onBack: () -> Unit) {
    // The members come straight from the container's circle flow, not from a view model.
    val container = LocalContainer.current
    // Until the flow emits, the list starts empty, so the empty banner can show briefly.
    val members by container.circle.members.collectAsStateWithLifecycle(initialValue = emptyList())
    val t = AldebexTheme.tokens
    SeniorScreen(stringResource(R.string.circle_who_sees), onBack) {
        if (members.isEmpty()) InfoBanner(stringResource(R.string.who_sees_empty), tone = Tone.INFO)
        TalkAskCards(members)
        // Every scope in every group gets its own card, in SCOPE_GROUPS order, even when nobody
        // holds it.
        for (scope in SCOPE_GROUPS.flatten()) {
            // Each member becomes a (link, label) pair when they hold this scope. mapNotNull drops
            // those whose label came back null.
            val granted = members.mapNotNull { link ->
                val modes = GrantSet(link.grants)
                val label = when (scope.kind) {
                    // A location mode of OFF yields null and drops the member. Any other mode is
                    // labelled by its name.
                    ScopeKind.LOCATION -> modes.locationMode().takeIf { it != LocationMode.OFF }?.let { stringResource(locationLabel(it)) }
                    // Edit scopes work the same way: OFF drops the member, and other modes are
                    // labelled.
                    ScopeKind.EDIT -> modes.editMode(scope).takeIf { it != EditMode.OFF }?.let { stringResource(editLabel(it)) }
                    // A toggle has no mode to name, so an empty string marks it as on. ifBlank
                    // below turns that into no subtitle.
                    ScopeKind.TOGGLE -> if (modes.isOn(scope)) "" else null
                }
                label?.let { link to it }
            }
            SeniorCard {
                Text(stringResource(scopeLabel(scope)), color = t.colors.text, style = t.type.title)
                if (granted.isEmpty()) {
                    Text(stringResource(R.string.who_sees_nobody), color = t.colors.textSecondary, style = t.type.body)
                } else for ((link, how) in granted) {
                    BigListItem(
                        title = link.memberName,
                        subtitle = how.ifBlank { null },
                        leading = { ContactAvatar(link.memberName, size = 44.dp) },
                        onClick = { navigate(MemberRoute(link.id)) },
                    )
                }
            }
        }
        // This closing banner is shown in every state, after all scope cards.
        InfoBanner(stringResource(R.string.activity_never_sees), icon = AldebexIcons.shield, tone = Tone.INFO)
    }
}

/** The circle's activity log, one entry per event. */
@Composable
fun ActivityScreen(onBack: () -> Unit, vm: ActivityViewModel = containerViewModel { c, _ -> ActivityViewModel(c) }) {
    // names and asked are passed along to the text helpers for each event.
    val events by vm.events.collectAsStateWithLifecycle()
    val names by vm.names.collectAsStateWithLifecycle()
    val asked by vm.asked.collectAsStateWithLifecycle()
    SeniorScreen(stringResource(R.string.circle_activity), onBack) {
        if (events.isEmpty()) EmptyState(stringResource(R.string.activity_empty), SeniorIcons.history)
        for (event in events) {
            // The time is shown relative to the view model's now(), in the device's time zone.
            val at = PersianTime.relative(event.at, vm.now(), ZoneId.systemDefault())
            // activityChanges decides, given asked, whether an event has detail lines. An empty
            // result picks the single-line layout below.
            val changes = activityChanges(event, asked)
            if (changes.isEmpty()) {
                // An event without changes is a single line.
                BigListItem(
                    title = activityText(event, names),
                    onClick = null,
                    subtitle = at,
                    icon = SeniorIcons.history,
                )
                // continue skips the card for events that have no changes.
                continue
            }
            // An event with changes lists each one under its headline.
            SeniorCard {
                // The card repeats the same headline as the single-line form, then lists the
                // changes and then the time.
                Text(activityText(event, names), color = AldebexTheme.colors.text, style = AldebexTheme.type.title)
                for (change in changes) BodyText(change)
                Text(at, color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.caption)
            }
        }
    }
}
