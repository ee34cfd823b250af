/*
 * Provides the Compose building blocks for the circle screens: a QR code drawn from a text
 * payload, a grant picker, enum-to-string-resource lookups, and localized text for activity
 * events. SCOPE_GROUPS sets the order in which ScopePicker shows one card per grant. The picker
 * reads each scope's label through scopeLabel and its mode labels through locationLabel and
 * editLabel. It reports every user choice as a new Grant through onChange and keeps no state of
 * its own. activityText turns an Event payload into a sentence and prefers a current name from the
 * passed map over the name stored in the event. activityChanges returns the per-proposal lines
 * supplied by the caller for proposal events and nothing for any other event.
 */
package app.aldebex.senior.circle

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.EditMode
import app.aldebex.model.Event
import app.aldebex.model.EventPayload
import app.aldebex.model.Grant
import app.aldebex.model.LinkChange
import app.aldebex.model.LocationMode
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Scope
import app.aldebex.model.ScopeKind
import app.aldebex.model.TalkScopes
import app.aldebex.model.ZoneChange
import app.aldebex.senior.R
import app.aldebex.senior.core.phoneForDisplay
import app.aldebex.senior.talk.TalkAsks
import app.aldebex.senior.talk.talkAccessText
import app.aldebex.senior.talk.talkActivityText
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.SeniorCard
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/** UI-Gruppierung für den Scope-Picker. */
internal val SCOPE_GROUPS: List<List<Scope>> = listOf(
    listOf(Scope.LOCATION, Scope.STATUS_VIEW, Scope.MEDS_VIEW, Scope.MOOD_VIEW),
    listOf(Scope.ALERTS_SOS, Scope.DEVICE_RING, Scope.PHOTO_REQUEST, Scope.ALBUM_SEND),
    listOf(
        Scope.CONTACTS_EDIT, Scope.REMINDERS_EDIT, Scope.MEDS_EDIT,
        Scope.BLUEPRINT_PROPOSE, Scope.MODULES_TOGGLE,
    ),
    // Talk-Zugriff
    listOf(Scope.VOICE_PTT, Scope.CALL_DIRECT),
)

/**
 * Einladungscode lesbar: in Dreiergruppen, danach wie eine Telefonnummer formatiert.
 */
internal fun linkCodeForDisplay(code: String): String =
    phoneForDisplay(code.chunked(3).joinToString(" "))

// ── QR: Payload lokal als QR-Matrix ──
@Composable
internal fun QrCode(
    payload: String,
    modifier: Modifier = Modifier,
    description: String,
) {
    // The encoded matrix is remembered per payload, so recomposition does not re-encode unchanged
    // text. Width and height 0 let ZXing choose the smallest matrix. The margin is 0 because the
    // quiet zone is added while drawing. Any exception from encoding becomes null.
    val matrix = remember(payload) {
        runCatching {
            QRCodeWriter().encode(
                payload,
                BarcodeFormat.QR_CODE,
                0,
                0,
                mapOf(
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 0,
                ),
            )
        }.getOrNull()
    }
    // aspectRatio(1f) keeps the canvas square to match the square matrix. The semantics block
    // gives screen readers a description, which a bare Canvas would otherwise lack.
    Canvas(
        modifier
            .aspectRatio(1f)
            .semantics { contentDescription = description },
    ) {
        val bg = Color.White // saubere QR-Quiet-Zone, Farbe bewusst hell für Scanner-Kontrast
        drawRect(bg)
        // When encoding failed, the canvas stays a plain white square and no modules are drawn.
        val m = matrix ?: return@Canvas
        val quietModules = 2f
        // The scale counts two blank modules on each side. For example, a 25-module matrix gives
        // 29 modules in total, so a 290 px canvas gets 10 px cells, and matrix column 0 starts at
        // x = 20 px.
        val modules = m.width.toFloat() + quietModules * 2
        val cell = size.minDimension / modules
        for (y in 0 until m.height) for (x in 0 until m.width) {
            if (m.get(x, y)) {
                // Each dark cell is drawn 0.5 px larger than the cell step. Neighbouring cells
                // therefore overlap slightly, and no light seam appears when the cell size is
                // fractional.
                drawRect(
                    color = Color.Black,
                    topLeft = Offset((x + quietModules) * cell, (y + quietModules) * cell),
                    size = Size(cell + 0.5f, cell + 0.5f),
                )
            }
        }
    }
}

/**
 * This is a when-expression with no else branch, so any new Scope value fails to compile until it
 * gets a label here.
 */
internal fun scopeLabel(scope: Scope): Int = when (scope) {
    Scope.LOCATION -> R.string.scope_location
    Scope.PHOTO_REQUEST -> R.string.scope_photo_request
    Scope.DEVICE_RING -> R.string.scope_device_ring
    Scope.CONTACTS_EDIT -> R.string.scope_contacts_edit
    Scope.REMINDERS_EDIT -> R.string.scope_reminders_edit
    Scope.MEDS_EDIT -> R.string.scope_meds_edit
    Scope.BLUEPRINT_PROPOSE -> R.string.scope_blueprint_propose
    Scope.MODULES_TOGGLE -> R.string.scope_modules_toggle
    Scope.STATUS_VIEW -> R.string.scope_status_view
    Scope.MEDS_VIEW -> R.string.scope_meds_view
    Scope.MOOD_VIEW -> R.string.scope_mood_view
    Scope.ALERTS_SOS -> R.string.scope_alerts_sos
    Scope.ALBUM_SEND -> R.string.scope_album_send
    Scope.VOICE_PTT -> R.string.scope_voice_ptt
    Scope.CALL_DIRECT -> R.string.scope_call_direct
}

/**
 * Exhaustive over LocationMode. The order of the choices in ScopePicker follows the enum's
 * declaration order, not this mapping.
 */
internal fun locationLabel(mode: LocationMode): Int = when (mode) {
    LocationMode.OFF -> R.string.location_off
    LocationMode.SOS_ONLY -> R.string.location_sos_only
    LocationMode.ASK -> R.string.location_ask
    LocationMode.LIVE -> R.string.location_live
}

/**
 * Exhaustive over EditMode. ScopePicker lists its own fixed order, so a new mode added here still
 * needs to be added to that list.
 */
internal fun editLabel(mode: EditMode): Int = when (mode) {
    EditMode.AUTO -> R.string.edit_auto
    EditMode.ASK -> R.string.edit_ask
    EditMode.OFF -> R.string.edit_off
}

// ── Kachel je Grant, Bedienelement nach Grant-Art ───
@Composable
internal fun ScopePicker(grants: List<Grant>, onChange: (Grant) -> Unit) {
    // If two grants share a scope, the later one in the list wins. A scope without a grant is
    // skipped, and a grant whose scope is in no group is never shown.
    val grantOf = grants.associateBy { it.scope }
    for (group in SCOPE_GROUPS) {
        for (scope in group) {
            val grant = grantOf[scope] ?: continue
            SeniorCard {
                Text(stringResource(scopeLabel(scope)), style = AldebexTheme.type.title, color = AldebexTheme.colors.text)
                // Talk-Scopes bekommen zusätzlich ihre Beschreibung.
                if (TalkScopes.isTalk(scope)) {
                    Text(
                        stringResource(TalkAsks.description(scope)),
                        style = AldebexTheme.type.body,
                        color = AldebexTheme.colors.textSecondary,
                    )
                }
                // The control depends only on scope.kind. Each branch builds a fresh Grant through
                // a factory, not by altering the shown grant.
                when (scope.kind) {
                    ScopeKind.LOCATION -> {
                        // A missing location mode displays as OFF. The options are stacked
                        // vertically, one per LocationMode entry.
                        ChoiceRow(
                            choices = LocationMode.entries.map { it to stringResource(locationLabel(it)) },
                            selected = grant.location ?: LocationMode.OFF,
                            onSelect = { onChange(Grant.location(it)) },
                            vertical = true,
                        )
                    }
                    ScopeKind.EDIT -> {
                        // The edit options always appear as AUTO, ASK, OFF, and a null edit mode
                        // displays as OFF.
                        ChoiceRow(
                            choices = listOf(EditMode.AUTO, EditMode.ASK, EditMode.OFF)
                                .map { it to stringResource(editLabel(it)) },
                            selected = grant.edit ?: EditMode.OFF,
                            onSelect = { onChange(Grant.edit(scope, it)) },
                        )
                    }
                    ScopeKind.TOGGLE -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            // weight(1f) lets the on/off text take the free width, which pushes
                            // the switch to the row's end.
                            Text(
                                stringResource(if (grant.enabled) R.string.toggle_on else R.string.toggle_off),
                                style = AldebexTheme.type.body,
                                color = AldebexTheme.colors.textSecondary,
                                modifier = Modifier.weight(1f),
                            )
                            // The switch always shows grant.enabled. It only changes position once
                            // the caller passes back grants that reflect the value sent through
                            // onChange.
                            Switch(
                                checked = grant.enabled,
                                onCheckedChange = { onChange(Grant.toggle(scope, it)) },
                                colors = SwitchDefaults.colors(
                                    checkedTrackColor = AldebexTheme.colors.accent,
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── Aktivitäts-Text ─────────────────────────
internal fun activityChanges(e: Event, asked: Map<String, List<String>>): List<String> =
    when (val p = e.payload) {
        is EventPayload.ProposalCreated -> asked[p.proposalId] ?: emptyList()
        is EventPayload.ProposalDecided -> asked[p.proposalId] ?: emptyList()
        else -> emptyList()
    }

/**
 * Each payload type picks a string resource and fills it with the member's name. Zone events also
 * pass the zone name as a second argument. Message events use fromName without any lookup. Talk
 * events delegate to the talk text helpers. Unknown payloads fall back to the actor's name, or to
 * a generic string when that name is null or blank.
 */
@Composable
internal fun activityText(e: Event, names: Map<String, String> = emptyMap()): String {
    // Aktueller Name aus `names`, sonst der im Event gespeicherte.
    fun named(id: String?, snapshot: String): String = if (id != null) names[id] ?: snapshot else snapshot
    // The local named helper uses the map only when the event carries an id. For example, with id
    // "m1" and names containing "m1", the current name replaces the stored one. With a null id,
    // the stored name is used even if the map has entries.
    return when (val p = e.payload) {
        is EventPayload.CommandIssued -> stringResource(
            when (p.commandType) {
                // No else branch here, so every CommandType must map to an issued-command string.
                CommandType.RING -> R.string.act_ring_issued
                CommandType.REQUEST_LOCATION -> R.string.act_location_issued
                CommandType.REQUEST_PHOTO -> R.string.act_photo_issued
            },
            named(p.memberId, p.memberName),
        )
        is EventPayload.CommandFinished -> stringResource(
            when (p.state) {
                // States not listed, including any added later, fall through to the failed-command
                // text.
                CommandState.COMPLETED -> R.string.act_command_completed
                CommandState.DECLINED -> R.string.act_command_declined
                CommandState.EXPIRED -> R.string.act_command_expired
                CommandState.CANCELLED -> R.string.act_command_cancelled
                else -> R.string.act_command_failed
            },
            named(p.memberId, p.memberName),
        )
        is EventPayload.ProposalCreated -> stringResource(
            R.string.act_proposal_created,
            named(p.memberId, p.memberName),
        )
        is EventPayload.ProposalDecided -> stringResource(
            when (p.status) {
                // Any status other than APPLIED, REJECTED or FAILED uses the generic proposal
                // text.
                ProposalStatus.APPLIED -> R.string.act_proposal_applied
                ProposalStatus.REJECTED -> R.string.act_proposal_rejected
                ProposalStatus.FAILED -> R.string.act_proposal_failed
                else -> R.string.act_proposal_other
            },
            named(p.memberId, p.memberName),
        )
        is EventPayload.LinkChanged -> stringResource(
            when (p.change) {
                // Every LinkChange value has its own string, and a new value will not compile
                // until it is added here.
                LinkChange.REQUESTED -> R.string.act_link_requested
                LinkChange.APPROVED -> R.string.act_link_approved
                LinkChange.REJECTED -> R.string.act_link_rejected
                LinkChange.REVOKED -> R.string.act_link_revoked
                LinkChange.LEFT -> R.string.act_link_left
                LinkChange.GRANTS_CHANGED -> R.string.act_link_grants
            },
            named(p.memberId, p.memberName),
        )
        is EventPayload.SosAcked -> stringResource(
            R.string.act_sos_acked,
            named(p.memberId, p.memberName),
        )
        is EventPayload.ZoneChanged -> stringResource(
            when (p.change) {
                // Zone strings take two format arguments: the member name first, then the zone
                // name.
                ZoneChange.CREATED -> R.string.act_zone_created
                ZoneChange.UPDATED -> R.string.act_zone_updated
                ZoneChange.DELETED -> R.string.act_zone_deleted
            },
            named(p.memberId, p.memberName),
            p.zoneName,
        )
        is EventPayload.MessageSent -> stringResource(R.string.act_message, p.fromName)
        is EventPayload.TalkSessionLogged -> talkActivityText(p, named(p.memberId, p.memberName))
        is EventPayload.TalkAccessChanged -> talkAccessText(p, named(p.memberId, p.memberName))
        is EventPayload.ConfigChanged -> stringResource(R.string.act_config)
        else -> (e.actor.name ?: "").ifBlank { stringResource(R.string.act_other) }
    }
}
