/*
 * Renders the day's schedule of medicines, appointments and text reminders as one card per item,
 * all taken from the view model's `ui` state. `stateLabel` turns a dose state into a label and
 * colour tone. `TodayScreen` works out for each item whether it is due, and whether it is the item
 * `TodayPlan.nextItem` picked as next. From that it builds the card, and for due medicines it adds
 * buttons that report back through `vm.log`. `KindDot` draws the round icon for items that are not
 * medicines, and a closing line counts medicines, other items and taken doses.
 */
package app.aldebex.senior.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.DoseState
import app.aldebex.senior.R
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.reminders.PillDot
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone

/**
 * A null state means nothing has been logged yet, so `due` picks the wording. For example, state
 * null with due true gives `dose_due` with WARN, and with due false gives `dose_upcoming` with
 * NEUTRAL.
 */
@Composable
fun stateLabel(state: DoseState?, due: Boolean): Pair<String, Tone> = when (state) {
    DoseState.TAKEN -> stringResource(R.string.dose_taken) to Tone.OK
    DoseState.LATER -> stringResource(R.string.dose_later) to Tone.WARN
    DoseState.UNSURE -> stringResource(R.string.dose_unsure) to Tone.INFO
    DoseState.UNLOGGED -> stringResource(R.string.dose_unlogged) to Tone.NEUTRAL
    null -> if (due) stringResource(R.string.dose_due) to Tone.WARN
    else stringResource(R.string.dose_upcoming) to Tone.NEUTRAL
}

/** امروز — برنامهٔ یک‌صفحه‌ی روز: قرص‌ها + نوبت‌ها + یادآورهای متنی. */
@Composable
fun TodayScreen(
    onBack: () -> Unit,
    vm: TodayViewModel = LocalContainer.current.let { container ->
        viewModel {
            createSavedStateHandle()
            // The view model is built from the container supplied by `LocalContainer`; `viewModel`
            // returns the existing instance for the current owner if there is one, so the lambda
            // only runs on first creation.
            TodayViewModel(container)
        }
    },
) {
    // Collection pauses while the lifecycle is below STARTED, and each new `ui` value triggers
    // recomposition of the whole screen.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val t = AldebexTheme.tokens

    SeniorScreen(title = stringResource(R.string.today_title), onBack = onBack) {
        Text(
            ui.title,
            style = t.type.title,
            color = t.colors.textSecondary,
        )

        // The empty-state message is shown in addition to the loop below, which then draws
        // nothing; the summary is skipped by the non-empty check at the end.
        if (ui.items.isEmpty()) {
            EmptyState(stringResource(R.string.today_empty), AldebexIcons.calendar)
        }
        // Computed once per composition from the same `ui.now` used for `isDue`, so the
        // highlighted card and the due flags agree.
        val next = TodayPlan.nextItem(ui.items, ui.now)
        ui.items.forEach { item ->
            val due = item.isDue(ui.now)
            // Only medicines carry a dose state; a due appointment or reminder is shown as done,
            // and one not yet due as upcoming.
            val (stateTxt, stateTone) = if (item.kind == TodayKind.MED) {
                stateLabel(item.state, due)
            } else if (due) {
                stringResource(R.string.done) to Tone.OK
            } else {
                stringResource(R.string.dose_upcoming) to Tone.NEUTRAL
            }
            // The `when` is an argument expression, so it must cover every `TodayKind`; adding a
            // kind requires a string here.
            val kind = stringResource(
                when (item.kind) {
                    TodayKind.MED -> R.string.today_med
                    TodayKind.APPOINTMENT -> R.string.today_appointment
                    TodayKind.REMINDER -> R.string.today_reminder
                }
            )

            val c = t.colors
            // The card for the next item gets a border twice as wide in the accent colour, plus an
            // extra chip below.
            val isNext = item == next
            val shape = RoundedCornerShape(22.dp)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(c.surface)
                    .border(
                        if (isNext) c.borderWidth * 2 else c.borderWidth,
                        if (isNext) c.accent else c.border,
                        shape,
                    )
                    .padding(14.dp)
                    .semantics(mergeDescendants = true) {
                        // Merging descendants makes a screen reader announce the card as one
                        // phrase: time, kind, title and state, joined by the Persian comma.
                        contentDescription = "${vm.timeText(item.at)}، $kind، ${item.title}، $stateTxt"
                    },
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The 112dp time column keeps icons and titles lined up from card to card; a
                    // longer time widens it rather than breaking onto a second line.
                    Box(Modifier.widthIn(min = 112.dp)) {
                        // Times of due items use the primary text colour; later ones are dimmed to
                        // the secondary colour.
                        Text(
                            vm.timeText(item.at),
                            style = t.type.body,
                            color = if (due) c.text else c.textSecondary,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                        )
                    }
                    // Medicines show their own pill colour through `PillDot`, while the other
                    // kinds get a fixed icon in `KindDot`.
                    when (item.kind) {
                        TodayKind.MED -> PillDot(item.color)
                        TodayKind.APPOINTMENT -> KindDot(AldebexIcons.calendar)
                        TodayKind.REMINDER -> KindDot(SeniorIcons.bell)
                    }
                    Column(Modifier.weight(1f)) {
                        Text(item.title, style = t.type.title, color = c.text)
                        // `listOfNotNull` drops a null subtitle, so the caption is just the kind
                        // with no dangling separator.
                        Text(
                            listOfNotNull(kind, item.subtitle).joinToString(" · "),
                            style = t.type.caption,
                            color = c.textSecondary,
                        )
                    }
                }
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The "next" chip comes before the state chip when both are shown.
                    if (isNext) StateChip(stringResource(R.string.today_next), Tone.INFO)
                    StateChip(stateTxt, stateTone)
                }
                // قرصِ رسیده اقدام می‌خواهد.
                if (item.kind == TodayKind.MED && due &&
                    (item.state == null || item.state == DoseState.LATER || item.state == DoseState.UNLOGGED)
                ) {
                    // Only shown for a due medicine whose state is null, LATER or UNLOGGED; once
                    // TAKEN or UNSURE reaches `ui`, the condition fails and the row disappears.
                    androidx.compose.foundation.layout.Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Both buttons use weight 1f, so they split the row width equally.
                        BigButton(
                            text = stringResource(R.string.alert_taken),
                            onClick = { vm.log(item, DoseState.TAKEN) },
                            modifier = Modifier.weight(1f),
                            style = BigButtonStyle.SUCCESS,
                            icon = AldebexIcons.check,
                        )
                        BigButton(
                            text = stringResource(R.string.alert_unsure),
                            onClick = { vm.log(item, DoseState.UNSURE) },
                            modifier = Modifier.weight(1f),
                            style = BigButtonStyle.SECONDARY,
                        )
                    }
                }
            }
        }

        if (ui.items.isNotEmpty()) {
            // `taken` counts every item whose state is TAKEN, not only medicines. For example, 3
            // medicines, 2 other items and 1 taken are converted to Persian digits before being
            // placed into `today_summary`.
            val meds = ui.items.count { it.kind == TodayKind.MED }
            val other = ui.items.count { it.kind != TodayKind.MED }
            val taken = ui.items.count { it.state == DoseState.TAKEN }
            Text(
                stringResource(
                    R.string.today_summary,
                    app.aldebex.engine.text.PersianDigits.toPersian(meds),
                    app.aldebex.engine.text.PersianDigits.toPersian(other),
                    app.aldebex.engine.text.PersianDigits.toPersian(taken),
                ),
                style = t.type.caption,
                color = t.colors.textSecondary,
            )
        }
    }
}

/**
 * Draws a 52dp circle with a 28dp accent-coloured icon. The icon has no content description
 * because the card's merged semantics already name the item kind.
 */
@Composable
private fun KindDot(icon: ImageVector) {
    val c = AldebexTheme.colors
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(c.surfaceVariant)
            .border(c.borderWidth, c.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = null,
            Modifier.size(28.dp),
            tint = c.accent,
        )
    }
}
