/*
 * Compose screens for listing medications and reminders and for adding or editing one of each.
 * MedsScreen collects the meds and reminders flows from MedsViewModel and opens other screens by
 * passing route objects to navigate. Each edit screen collects one form state flow from its own
 * view model, keyed by the item id. Every edit goes back through vm.update as a copy of that form,
 * so the composables keep no editing state of their own. ScheduleEditor and TimeStepper are shared
 * by both forms and report each change as a new ScheduleForm or TimeOfDay through a callback.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package app.aldebex.senior.reminders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.blueprint.PillPalette
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.ReminderKind
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday
import app.aldebex.senior.R
import app.aldebex.senior.nav.MedEditRoute
import app.aldebex.senior.nav.PermissionsRoute
import app.aldebex.senior.nav.ReminderEditRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.ChoiceButton
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.RoundIconButton
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.Stepper
import app.aldebex.senior.ui.Tone
import java.time.LocalTime

/**
 * Maps each weekday to its label's string resource id. The when has no else branch and must cover
 * every constant, so adding a Weekday entry stops this from compiling until a label is added.
 */
fun weekdayLabel(day: Weekday): Int = when (day) {
    Weekday.SAT -> R.string.weekday_sat
    Weekday.SUN -> R.string.weekday_sun
    Weekday.MON -> R.string.weekday_mon
    Weekday.TUE -> R.string.weekday_tue
    Weekday.WED -> R.string.weekday_wed
    Weekday.THU -> R.string.weekday_thu
    Weekday.FRI -> R.string.weekday_fri
}

/**
 * Converts the model time to java.time.LocalTime so PersianTime can build the spoken phrase.
 * LocalTime.of throws DateTimeException if the hour is outside 0–23 or the minute outside 0–59.
 */
fun spoken(t: TimeOfDay): String = PersianTime.spokenTime(LocalTime.of(t.hour, t.minute))

/** Medications and reminders: a banner when exact alarms are unavailable, the medication
 *  list, then the reminders, each row showing its next occurrence. */
@Composable
fun MedsScreen(
    navigate: (Any) -> Unit,
    onBack: () -> Unit,
    vm: MedsViewModel = LocalContainer.current.let { container ->
        viewModel {
            createSavedStateHandle()
            MedsViewModel(container)
        }
    },
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new list recomposes the screen.
    val meds by vm.meds.collectAsStateWithLifecycle()
    val reminders by vm.reminders.collectAsStateWithLifecycle()
    SeniorScreen(stringResource(R.string.meds_title), onBack) {
        // exactOk is checked on every recomposition. When it is false, the warning banner's action
        // opens the permissions route.
        if (!vm.exactOk()) {
            InfoBanner(
                stringResource(R.string.exact_alarm_degraded),
                tone = Tone.WARN,
                onAction = { navigate(PermissionsRoute()) },
            )
        }
        SectionTitle(stringResource(R.string.meds_section))
        if (meds.isEmpty()) EmptyState(stringResource(R.string.meds_empty), AldebexIcons.pill)
        meds.forEach { mp ->
            val s = mp.plan
            // Times are sorted first, so the subtitle lists them in ascending order whatever order
            // they were entered in, joined with an Arabic comma. An empty schedule gives a blank
            // string, which becomes null so listOfNotNull drops it.
            val times = s.schedule.times.sorted().joinToString("، ") { spoken(it) }
                .ifBlank { null }
            val next = vm.next(s.schedule)
            // The dose, the time list and the next-occurrence text are joined with " · ", and any
            // null part is skipped. For example, a dose, two times and no next occurrence give
            // "dose · time1، time2".
            val sub = listOfNotNull(s.dose, times, next?.let { stringResource(R.string.next_at, it) }).joinToString(" · ")
            BigListItem(
                title = s.name,
                subtitle = sub,
                onClick = { navigate(MedEditRoute(s.id)) },
                leading = { PillDot(s.color) },
            )
        }
        BigButton(
            stringResource(R.string.meds_add),
            onClick = { navigate(MedEditRoute()) },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SECONDARY,
            icon = SeniorIcons.plus,
        )
        SectionTitle(stringResource(R.string.reminders_section))
        if (reminders.isEmpty()) EmptyState(stringResource(R.string.reminders_empty), AldebexIcons.calendar)
        // Reminder rows show only the next occurrence as subtitle, and no subtitle when vm.next
        // returns null.
        reminders.forEach { r ->
            val next = vm.next(r.schedule)
            BigListItem(
                title = r.title,
                subtitle = next?.let { stringResource(R.string.next_at, it) },
                icon = if (r.kind == ReminderKind.APPOINTMENT) AldebexIcons.calendar else SeniorIcons.bell,
                onClick = { navigate(ReminderEditRoute(r.id)) },
            )
        }
        BigButton(
            stringResource(R.string.reminders_add),
            onClick = { navigate(ReminderEditRoute()) },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SECONDARY,
            icon = SeniorIcons.plus,
        )
    }
}

@Composable
fun PillDot(color: String?) {
    val colors = AldebexTheme.colors
    // A stored hex colour fills the dot. With no colour the dot uses the theme's surfaceVariant,
    // and the icon tint falls back to the accent.
    val fill = color?.let { AldebexColors.fromHex(it) } ?: colors.surfaceVariant
    Box(
        modifier = Modifier
            .size(52.dp)
            .clip(CircleShape)
            .background(fill)
            .border(colors.borderWidth, colors.border, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(AldebexIcons.pill, null, modifier = Modifier.size(28.dp), tint = color?.let { onPill(it) } ?: colors.accent)
    }
}

/**
 * Picks dark ink for palette colours that PillPalette reports as light, and white otherwise, so
 * the pill or check icon drawn on the colour stays readable.
 */
fun onPill(hex: String): Color = if (PillPalette.isLight(hex)) Color(0xFF14202B) else Color.White

/** Add or edit a medication: name, dose, instructions, the schedule, a pill colour from
 *  the palette, and the important and enabled switches. */
@Composable
fun MedEditScreen(
    id: String?,
    onBack: () -> Unit,
    vm: MedEditViewModel = LocalContainer.current.let { container ->
        viewModel(key = "med-$id") { MedEditViewModel(container, createSavedStateHandle(), id) }
    },
) {
    val f by vm.form.collectAsStateWithLifecycle()
    // A new item is titled with the add label. An existing one shows the typed name, and falls
    // back to the generic edit title while the name is blank.
    SeniorScreen(
        title = if (id == null) stringResource(R.string.meds_add)
        else f.name.ifBlank { stringResource(R.string.med_edit_title) },
        onBack = onBack,
    ) {
        // Until the view model marks the form loaded, only the screen frame is drawn, so no field
        // is shown or edited from the initial form.
        if (!f.loaded) return@SeniorScreen
        // Each field writes through vm.update with a copy of the whole form, so the view model's
        // form flow stays the single source that the next recomposition reads.
        BigTextField(
            f.name, { v -> vm.update { it.copy(name = v) } },
            label = stringResource(R.string.med_name),
        )
        BigTextField(
            f.dose, { v -> vm.update { it.copy(dose = v) } },
            label = stringResource(R.string.med_dose),
        )
        BigTextField(
            f.instructions, { v -> vm.update { it.copy(instructions = v) } },
            label = stringResource(R.string.med_instructions),
        )

        // The schedule editor hands back a whole new ScheduleForm, which replaces the form's
        // schedule.
        ScheduleEditor(f.schedule) { s -> vm.update { it.copy(schedule = s) } }

        SectionTitle(stringResource(R.string.med_color))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Palette entries are destructured into hex and label. The selected swatch is found by
            // comparing hex codes case-insensitively, so a stored colour in different letter case
            // still matches.
            PillPalette.ALL.forEach { (hex, label) ->
                val selected = f.color.equals(hex, ignoreCase = true)
                // The section title string is reused as the prefix of each swatch's spoken label,
                // with the palette label after it.
                val shade = stringResource(R.string.med_color)
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(AldebexColors.fromHex(hex))
                        .border(
                            if (selected) 4.dp else AldebexTheme.colors.borderWidth,
                            AldebexTheme.colors.text,
                            CircleShape,
                        )
                        .aldebexClickable("$shade، $label") {
                            // Tapping the selected swatch clears the colour to null, so PillDot
                            // falls back to its neutral fill. Tapping any other swatch stores its
                            // hex.
                            vm.update { it.copy(color = if (selected) null else hex) }
                        }
                        .semantics {
                            contentDescription = "$shade، $label"
                            this.selected = selected
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    if (selected) {
                        Icon(AldebexIcons.check, null, modifier = Modifier.size(30.dp), tint = onPill(hex))
                    }
                }
            }
        }

        SeniorCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.med_important),
                    modifier = Modifier.weight(1f),
                    color = AldebexTheme.colors.text,
                    style = AldebexTheme.type.body,
                )
                // The important and enabled switches each copy a single boolean into the form.
                Switch(
                    checked = f.important,
                    onCheckedChange = { v -> vm.update { it.copy(important = v) } },
                    colors = SwitchDefaults.colors(checkedTrackColor = AldebexTheme.colors.accent),
                )
            }
        }
        SeniorCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.med_enabled),
                    modifier = Modifier.weight(1f),
                    color = AldebexTheme.colors.text,
                    style = AldebexTheme.type.body,
                )
                Switch(
                    checked = f.enabled,
                    onCheckedChange = { v -> vm.update { it.copy(enabled = v) } },
                    colors = SwitchDefaults.colors(checkedTrackColor = AldebexTheme.colors.accent),
                )
            }
        }

        // error holds a string resource id, and the banner appears only while it is non-null.
        f.error?.let { InfoBanner(stringResource(it), tone = Tone.WARN) }
        BigButton(
            stringResource(R.string.save),
            onClick = { vm.save(onBack) },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SUCCESS,
            icon = AldebexIcons.check,
        )
        // Deleting is offered only when editing an existing item. f.confirmDelete alone decides
        // whether the confirm sheet or the plain delete button is shown, and both the button and
        // the sheet's confirm call vm.delete(onBack).
        if (id != null) {
            if (f.confirmDelete) {
                ConfirmSheet(
                    question = stringResource(R.string.med_delete_confirm, f.name),
                    onConfirm = { vm.delete(onBack) },
                    onCancel = MedEditCancelDelete(vm),
                )
            } else {
                BigButton(
                    stringResource(R.string.delete),
                    onClick = { vm.delete(onBack) },
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    icon = SeniorIcons.trash,
                )
            }
        }
    }
}

/** The times and days editor shared by the medication and reminder forms: up to six times
 *  of day, each a large stepper, then every day or chosen weekdays. */
@Composable
fun ScheduleEditor(form: ScheduleForm, onChange: (ScheduleForm) -> Unit) {
    SectionTitle(stringResource(R.string.med_times))
    // Each time edit copies the list and replaces the entry at its index, so the form's current
    // list is never mutated in place.
    form.times.forEachIndexed { index, t ->
        SeniorCard {
            TimeStepper(t) { nt ->
                val edited = form.times.toMutableList().also { it[index] = nt }
                onChange(form.copy(times = edited))
            }
            // Removing is offered only while more than one time exists, so this editor never
            // empties the list.
            if (form.times.size > 1) {
                BigButton(
                    stringResource(R.string.med_remove_time),
                    onClick = { onChange(form.copy(times = form.times.filterIndexed { i, _ -> i != index })) },
                    modifier = Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY,
                    icon = SeniorIcons.minus,
                )
            }
        }
    }
    // At most six times are allowed. A new time is the last time plus 240 minutes: after 08:00 it
    // adds 12:00, and with an empty list it starts from 08:00 and also adds 12:00.
    if (form.times.size < 6) {
        BigButton(
            stringResource(R.string.med_add_time),
            onClick = {
                val last = form.times.lastOrNull() ?: TimeOfDay(8, 0)
                onChange(form.copy(times = form.times + TimeOfDay.ofMinutes(last.minutesOfDay + 240)))
            },
            modifier = Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY,
            icon = SeniorIcons.plus,
        )
    }

    SectionTitle(stringResource(R.string.med_days))
    // An empty day set means every day, so this choice is selected exactly when no weekday is
    // chosen, and tapping it clears the set.
    val everyDay = stringResource(R.string.med_every_day)
    ChoiceButton(
        everyDay, selected = form.days.isEmpty(),
        onClick = { onChange(form.copy(days = emptySet())) }, modifier = Modifier.fillMaxWidth(),
    )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Weekday.entries.forEach { day ->
            val name = stringResource(weekdayLabel(day))
            ChoiceButton(
                name, selected = day in form.days,
                onClick = {
                    val days = form.days
                    onChange(form.copy(days = if (day in days) days - day else days + day))
                },
            )
        }
    }
}

/** One time of day as big stepper rows — spoken-style digits, ±1 hour, ±15 min. */
@Composable
fun TimeStepper(t: TimeOfDay, onChange: (TimeOfDay) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The hour row moves the time by 60 minutes in either direction through
        // TimeOfDay.ofMinutes, and the large label is the spoken form of the current time.
        Stepper(
            label = spoken(t),
            onMinus = { onChange(TimeOfDay.ofMinutes(t.minutesOfDay - 60)) },
            onPlus = { onChange(TimeOfDay.ofMinutes(t.minutesOfDay + 60)) },
            minusLabel = stringResource(R.string.minus_label) + " " + stringResource(R.string.hour_label),
            plusLabel = stringResource(R.string.plus_label) + " " + stringResource(R.string.hour_label),
        )
        // 15-minute nudges beside a big clock readout — tiny steps without tiny targets.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The "15 minutes" text, with Persian digits, is built once and used in the spoken
            // labels of both nudge buttons.
            val m15 = stringResource(R.string.time_format_minutes, PersianDigits.toPersian(15))
            RoundIconButton(SeniorIcons.plus, stringResource(R.string.plus_label) + " " + m15,
                onClick = { onChange(TimeOfDay.ofMinutes(t.minutesOfDay + 15)) })
            // The centre readout is the time's string form with its digits converted to Persian.
            Text(
                PersianDigits.toPersian(t.toString()), modifier = Modifier.weight(1f),
                color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.title,
                textAlign = TextAlign.Center,
            )
            RoundIconButton(SeniorIcons.minus, stringResource(R.string.minus_label) + " " + m15,
                onClick = { onChange(TimeOfDay.ofMinutes(t.minutesOfDay - 15)) })
        }
    }
}

/** Add or edit a reminder: title, kind, one-time or repeating, then a date and time for a
 *  one-time reminder or the shared schedule editor otherwise. Delete asks for confirmation. */
@Composable
fun ReminderEditScreen(
    id: String?,
    onBack: () -> Unit,
    vm: ReminderEditViewModel = LocalContainer.current.let { container ->
        viewModel(key = "rem-$id") {
            ReminderEditViewModel(container, createSavedStateHandle(), id)
        }
    },
) {
    val f by vm.form.collectAsStateWithLifecycle()
    SeniorScreen(
        title = if (id == null) stringResource(R.string.reminders_add)
        else f.title.ifBlank { stringResource(R.string.reminder_edit_title) },
        onBack = onBack,
    ) {
        // As with the medication form, nothing but the frame is drawn until the reminder form has
        // loaded.
        if (!f.loaded) return@SeniorScreen
        BigTextField(
            f.title, { v -> vm.update { it.copy(title = v) } },
            label = stringResource(R.string.reminder_title_label),
        )
        ChoiceRow(
            listOf(
                ReminderKind.GENERAL to stringResource(R.string.reminder_kind_general),
                ReminderKind.APPOINTMENT to stringResource(R.string.reminder_kind_appointment),
            ),
            selected = f.kind,
            onSelect = { k -> vm.update { it.copy(kind = k) } },
        )
        // once is a boolean chosen from two labelled options. Switching it copies only that flag,
        // so the one-time date and time and the repeating schedule both stay in the form.
        ChoiceRow(
            listOf(
                true to stringResource(R.string.reminder_once),
                false to stringResource(R.string.reminder_repeat),
            ),
            selected = f.once,
            onSelect = { o -> vm.update { it.copy(once = o) } },
        )
        if (f.once) {
            // A one-time reminder: today or tomorrow, then the time.
            SectionTitle(stringResource(R.string.reminder_date))
            ChoiceRow(
                listOf(0 to stringResource(R.string.reminder_today),
                    1 to stringResource(R.string.reminder_tomorrow)),
                selected = f.dayOffset.takeIf { it <= 1 },
                onSelect = { d -> vm.update { it.copy(dayOffset = d) } },
            )
            // A one-time reminder uses a single TimeStepper wrapped in a card, and writes the new
            // time into the form's time field.
            SeniorCard { TimeStepper(f.time) { t -> vm.update { it.copy(time = t) } } }
        } else {
            // Repeating reminders reuse the medication schedule editor, with the same six-time cap
            // and every-day rule.
            ScheduleEditor(f.schedule) { s -> vm.update { it.copy(schedule = s) } }
        }

        f.error?.let { InfoBanner(stringResource(it), tone = Tone.WARN) }
        BigButton(
            stringResource(R.string.save),
            onClick = { vm.save(onBack) },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SUCCESS,
            icon = AldebexIcons.check,
        )
        // The same confirm-or-delete switch as the medication form, driven by f.confirmDelete and
        // shown only for an existing reminder.
        if (id != null) {
            if (f.confirmDelete) {
                ConfirmSheet(
                    question = stringResource(R.string.med_delete_confirm, f.title),
                    onConfirm = { vm.delete(onBack) },
                    onCancel = ReminderEditCancelDelete(vm),
                )
            } else {
                BigButton(
                    stringResource(R.string.delete),
                    onClick = { vm.delete(onBack) },
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    icon = SeniorIcons.trash,
                )
            }
        }
    }
}
