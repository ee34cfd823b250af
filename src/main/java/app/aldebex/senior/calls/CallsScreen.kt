/*
 * Shows the calls screen and the add/edit contact screen, both reading Compose state from a view
 * model made through LocalContainer and sending every user action back to it. On the calls screen,
 * each contact row, the keypad, the emergency buttons and the two overlay sheets are all driven by
 * the contacts and ui flows of CallsViewModel. Overlay covers the screen while a sheet is open,
 * except for a fixed strip at the bottom. ContactEditScreen keeps all fields in one form flow that
 * is changed through vm.update copies, and it shows nothing below the title until the form reports
 * loaded.
 */
package app.aldebex.senior.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.ContactAvatar
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.senior.R
import app.aldebex.senior.core.phoneForDisplay
import app.aldebex.senior.nav.ContactEditRoute
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.ChoiceRow
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.RoundIconButton
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.StateChip
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.CancelWindowSheet
import app.aldebex.senior.ui.rememberContactPicker
import app.aldebex.senior.ui.rememberPhotoPicker
import coil.compose.rememberAsyncImagePainter
import androidx.compose.ui.graphics.painter.Painter
import java.io.File

/** The height of the SOS strip the pending-call sheet leaves visible. */
private val SOS_STRIP = 100.dp

/** The contact's photo, or null. */
@Composable
fun contactPhoto(path: String?): Painter? = path?.let { rememberAsyncImagePainter(File(it)) }

/**
 * Builds an avatar from a name and an optional photo file path, with no content description of its
 * own, so any label comes from the row or sheet around it.
 */
@Composable
fun PersonAvatar(name: String, photoPath: String?, size: Dp) =
    ContactAvatar(
        name = name,
        photo = contactPhoto(photoPath),
        size = size,
        contentDescription = null,
    )

/** The contact list, the keypad toggle, and the emergency section. */
@Composable
fun CallsScreen(
    navigate: (Any) -> Unit,
    onBack: () -> Unit,
    vm: CallsViewModel =
        LocalContainer.current.let { container ->
            viewModel {
                createSavedStateHandle()
                // The factory is given no key, so the default viewModel scoping applies: one
                // CallsViewModel is kept per ViewModelStoreOwner and survives recomposition.
                CallsViewModel(container)
            }
        },
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // contacts and ui can be stale while the screen is stopped.
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Each ON_STOP, such as the app going to the background, calls vm.onHidden; the effect is tied
    // to this composable's lifecycle owner.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.onHidden() }
    // The Box stacks its children, so the overlays declared after SeniorScreen draw on top of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SeniorScreen(title = stringResource(R.string.calls_title), onBack = onBack) {
            // An empty list shows the empty state, but the add, keypad and emergency controls
            // below still show, because nothing here returns early.
            if (contacts.isEmpty()) {
                EmptyState(stringResource(R.string.calls_empty), AldebexIcons.users)
            }
            // The subtitle joins relation and the first phone with " · ", and listOfNotNull drops
            // nulls: a null relation and phone "0912" give just the formatted phone, while no
            // phones and no relation give an empty string.
            contacts.forEach { c ->
                BigListItem(
                    title = c.contact.name,
                    onClick = { vm.call(c) },
                    subtitle =
                        listOfNotNull(c.contact.relation, c.contact.phones.firstOrNull()?.let { phoneForDisplay(it) })
                            .joinToString(" · "),
                    leading = { PersonAvatar(c.contact.name, c.photoPath, 64.dp) },
                    trailing = {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The emergency chip sits above the edit button in the trailing
                            // column, and only flagged contacts get it.
                            if (c.contact.isEmergency) {
                                StateChip(
                                    stringResource(R.string.calls_emergency_badge),
                                    Tone.WARN,
                                )
                            }
                            // Editing navigates with the contact's id, while tapping the row
                            // itself calls vm.call with the whole item.
                            RoundIconButton(
                                icon = SeniorIcons.edit,
                                contentDescription = stringResource(R.string.edit),
                                onClick = { navigate(ContactEditRoute(c.contact.id)) },
                            )
                        }
                    },
                )
            }
            // The add button navigates with a ContactEditRoute built without arguments;
            // ContactEditScreen treats a null id as a new contact.
            BigButton(
                text = stringResource(R.string.calls_add),
                onClick = { navigate(ContactEditRoute()) },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
                icon = SeniorIcons.plus,
            )
            // ToggleKeypadFunction(vm) is called again on each recomposition to build the click
            // handler, and ui.showKeypad decides whether the keypad below is shown.
            BigButton(
                text = stringResource(R.string.calls_other_number),
                onClick = ToggleKeypadFunction(vm),
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
                icon = SeniorIcons.keypad,
            )
            // The keypad reads its text from ui.keypad, so digits, delete and dial all go through
            // the view model and are never held locally.
            if (ui.showKeypad) {
                Keypad(
                    value = ui.keypad,
                    onDigit = KeypadFunction(vm),
                    onDelete = KeypadDeleteFunction(vm),
                    onCall = DialKeypadFunction(vm),
                )
            }
            // The emergency section is always shown, whether or not any contacts exist.
            SectionTitle(stringResource(R.string.calls_emergency_title))
            BodyText(stringResource(R.string.calls_dial_only), secondary = true)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each emergency button passes its literal number string to vm.emergency. Only the
                // first uses DANGER style, and the two in this row split the width equally through
                // weight(1f).
                BigButton(
                    text = stringResource(R.string.calls_emergency_115),
                    onClick = { vm.emergency("115") },
                    style = BigButtonStyle.DANGER,
                    modifier = Modifier.weight(1f),
                )
                BigButton(
                    text = stringResource(R.string.calls_emergency_110),
                    onClick = { vm.emergency("110") },
                    style = BigButtonStyle.SECONDARY,
                    modifier = Modifier.weight(1f),
                )
            }
            // The third emergency button sits on its own full-width row below the pair.
            BigButton(
                stringResource(R.string.calls_emergency_125),
                onClick = { vm.emergency("125") },
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
            )
        }
        // While ui.announce is non-null, a cancel-window sheet shows the name and photo, and
        // secondsLeft is turned into Persian digits for the cancel label; cancelling and calling
        // at once are both sent to the view model.
        ui.announce?.let { a ->
            Overlay {
                CancelWindowSheet(
                    title = stringResource(R.string.calls_announce, a.name),
                    cancelLabel = stringResource(R.string.cancel_countdown, PersianDigits.toPersian(a.secondsLeft)),
                    onCancel = CancelCallFunction(vm),
                    avatar = { PersonAvatar(a.name, a.photoPath, 96.dp) },
                    nowLabel = stringResource(R.string.call),
                    onNow = CallNowFunction(vm),
                )
            }
        }
        // While ui.unknownNumber is non-null, a confirm sheet asks about the formatted number. If
        // both announce and unknownNumber are set, this sheet is drawn over the first.
        ui.unknownNumber?.let { number ->
            Overlay {
                ConfirmSheet(
                    question = stringResource(R.string.calls_unknown_confirm, phoneForDisplay(number)),
                    onConfirm = ConfirmUnknownFunction(vm),
                    onCancel = CancelUnknownCallFunction(vm),
                )
            }
        }
    }
}

/**
 * A full-screen scrim that leaves the SOS strip reachable, and swallows taps so the screen
 * behind it cannot be used until the sheet resolves.
 */
@Composable
fun Overlay(content: @Composable () -> Unit) {
    // In high-contrast mode the scrim is black at 85% alpha; otherwise it is the theme text colour
    // at 45% alpha.
    val colors = AldebexTheme.colors
    // The Box takes weight(1f), which is all the height left after the spacer. For example, an
    // 800dp screen gives a 700dp scrim above a 100dp gap.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // pointerInput with an empty detectTapGestures consumes taps on the scrim, and because
        // padding comes after it, taps in the 16dp padding are consumed too; BottomCenter puts the
        // sheet just above the gap.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(
                        if (colors.isHighContrast) Color.Black.copy(alpha = 0.85f) else colors.text.copy(alpha = 0.45f),
                    )
                    .pointerInput(Unit) { detectTapGestures {} }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet content is drawn inside the scrim, so its own buttons get taps before the
            // scrim's empty handler.
            content()
        }
        // The spacer neither draws nor handles input, so whatever lies under the bottom 100dp
        // still gets touches while a sheet is open.
        Spacer(Modifier.height(SOS_STRIP))
    }
}

/**
 * Shows the typed number and a 3×4 grid of keys; it holds no state and reports each key press
 * through the callbacks.
 */
@Composable
fun Keypad(
    value: String,
    onDigit: (Char) -> Unit,
    onDelete: () -> Unit,
    onCall: () -> Unit,
) {
    val t = AldebexTheme.tokens
    SeniorCard {
        // An empty value shows a single space, so the line still takes up its headline height
        // instead of collapsing.
        Text(
            text = if (value.isEmpty()) " " else phoneForDisplay(value),
            color = t.colors.text,
            style = t.type.headline,
            textAlign = TextAlign.Center,
            modifier =
                Modifier.fillMaxWidth().semantics {
                    // Screen readers get the raw value in Persian digits, not the phoneForDisplay
                    // text shown on screen.
                    contentDescription = PersianDigits.toPersian(value)
                },
        )
        // The phone keypad is a numpad regardless of layout direction: force LTR here.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // Each string is one row of three digit keys; each key shows the Persian digit but
            // reports the Latin char to onDigit.
            listOf("123", "456", "789").forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    row.forEach { ch ->
                        KeyButton(PersianDigits.toPersian(ch.toString()), Modifier.weight(1f)) { onDigit(ch) }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The bottom row is "+", "0" and delete. "+" goes through onDigit like a digit, so
                // it counts towards the value's length.
                KeyButton("+", Modifier.weight(1f)) { onDigit('+') }
                KeyButton(PersianDigits.toPersian("0"), Modifier.weight(1f)) { onDigit('0') }
                // The delete glyph gets a separate label from resources, which becomes its click
                // label and content description in place of the symbol.
                KeyButton(
                    "⌫",
                    Modifier.weight(1f),
                    label = stringResource(R.string.calls_keypad_delete),
                    onClick = onDelete,
                )
            }
        }
        // Calling is enabled from three characters: "12" is disabled and "123" is enabled, with
        // "+" counted as a character.
        BigButton(
            text = stringResource(R.string.call),
            onClick = onCall,
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SUCCESS,
            icon = AldebexIcons.call,
            enabled = value.length >= 3,
        )
    }
}

/**
 * One keypad key, which uses its text as its accessibility label unless a label is given.
 */
@Composable
private fun KeyButton(
    text: String,
    modifier: Modifier,
    label: String = text,
    onClick: () -> Unit,
) {
    val t = AldebexTheme.tokens
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier =
            modifier
                .heightIn(min = maxOf(t.minTarget, 64.dp))
                .clip(shape)
                .background(t.colors.surfaceVariant)
                .border(t.colors.borderWidth, t.colors.border, shape)
                .aldebexClickable(label, onClick = onClick)
                .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = t.colors.text, style = t.type.headline)
    }
}

/** Add/edit a contact: name, relation, phone, photo, emergency flag. */
@Composable
fun ContactEditScreen(
    id: String?,
    onBack: () -> Unit,
    vm: ContactEditViewModel =
        LocalContainer.current.let { container ->
            viewModel(key = "contact-$id") {
                // The key includes the id, so each contact gets its own view model, and every new
                // contact shares the key "contact-null"; the saved state handle goes to the view
                // model.
                ContactEditViewModel(container, this.createSavedStateHandle(), id)
            }
        },
) {
    val f by vm.form.collectAsStateWithLifecycle()
    // The contact picker fills the name (if still blank) and the phone; the photo has its own picker.
    val pickContact =
        rememberContactPicker { name, phone ->
            vm.update { it.copy(name = it.name.ifBlank { name }, phone = phone) }
        }
    // The photo picker hands its result straight to vm.setPhoto and skips the form's update path.
    val pickPhoto = rememberPhotoPicker(vm::setPhoto)
    // The relation labels are resolved strings, and the two choice rows below take the first two
    // and last two, so adding a label puts it in the second row.
    val relations = listOf(
        R.string.relation_daughter,
        R.string.relation_son,
        R.string.relation_spouse,
        R.string.relation_doctor,
    ).map { stringResource(it) }
    // A new contact gets the plain title. An existing one puts f.name in the title, which can be
    // blank until the form has loaded.
    SeniorScreen(
        title =
            if (id == null) {
                stringResource(R.string.contact_edit_title)
            } else {
                stringResource(R.string.contact_edit_title_existing, f.name)
            },
        onBack = onBack,
    ) {
        // Until the form is loaded the screen body stays empty, so no field can show or change
        // data from before the load.
        if (!f.loaded) return@SeniorScreen
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // A blank name gives the avatar a placeholder character instead of an empty string.
            PersonAvatar((f.name.ifBlank { "؟" }), f.photoPath, 88.dp)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                BigButton(stringResource(R.string.contact_photo), pickPhoto, style = BigButtonStyle.SECONDARY, icon = AldebexIcons.photo)
                // The remove button shows only while a photo path is set, and
                // RemovePhotoFunction(vm) builds its handler.
                if (f.photoPath != null) {
                    BigButton(stringResource(R.string.contact_photo_remove), RemovePhotoFunction(vm), style = BigButtonStyle.SECONDARY)
                }
            }
        }
        BigButton(
            stringResource(R.string.contact_pick),
            pickContact,
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SECONDARY,
            icon = AldebexIcons.user,
        )
        BigTextField(
            value = f.name,
            onValueChange = { v -> vm.update { it.copy(name = v) } },
            label = stringResource(R.string.contact_name),
        )
        BigTextField(
            value = f.relation,
            onValueChange = { v -> vm.update { it.copy(relation = v) } },
            label = stringResource(R.string.contact_relation),
        )
        // selected compares f.relation with each label as a string, so typing a label exactly into
        // the relation field also highlights that choice.
        ChoiceRow(
            choices = relations.take(2).map { it to it },
            selected = f.relation,
            onSelect = { r -> vm.update { it.copy(relation = r) } },
        )
        ChoiceRow(
            choices = relations.drop(2).map { it to it },
            selected = f.relation,
            onSelect = { r -> vm.update { it.copy(relation = r) } },
        )
        // The phone is stored with Latin digits and shown with Persian ones, because input goes
        // through toLatin and display through toPersian; for example, typing "۰۹" stores "09".
        BigTextField(
            value = PersianDigits.toPersian(f.phone),
            onValueChange = { v -> vm.update { it.copy(phone = PersianDigits.toLatin(v)) } },
            label = stringResource(R.string.contact_phone),
            keyboardType = KeyboardType.Phone,
        )
        SeniorCard {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.contact_emergency),
                        color = AldebexTheme.colors.text,
                        style = AldebexTheme.type.title,
                    )
                    Text(
                        text = stringResource(R.string.contact_emergency_hint),
                        color = AldebexTheme.colors.textSecondary,
                        style = AldebexTheme.type.caption,
                    )
                }
                // The emergency flag changes the form only through vm.update, like the text
                // fields, so the switch shows whatever the form holds.
                Switch(
                    checked = f.emergency,
                    onCheckedChange = { v -> vm.update { it.copy(emergency = v) } },
                    colors =
                        SwitchDefaults.colors(
                            checkedTrackColor = AldebexTheme.colors.accent,
                        ),
                )
            }
        }
        // The when covers the four ContactError values, and each maps to its own string; no banner
        // is shown while the error is null.
        f.error?.let { e ->
            val message =
                stringResource(
                    when (e) {
                        ContactError.NAME -> R.string.contact_error_name
                        ContactError.PHONE -> R.string.contact_error_phone
                        ContactError.LAST_EMERGENCY -> R.string.contact_error_last_emergency
                        ContactError.GENERIC -> R.string.contact_error_generic
                    },
                )
            InfoBanner(message, tone = Tone.WARN)
        }
        // onBack is handed to vm.save and not called here, so leaving the screen depends on the
        // view model.
        BigButton(
            stringResource(R.string.save),
            onClick = { vm.save(onBack) },
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SUCCESS,
            icon = AldebexIcons.check,
        )
        // Deleting is offered only when editing an existing contact.
        if (id != null) {
            // confirmDelete counts confirmation steps. At 0 the plain delete button shows. At 1
            // and 2 the first or second confirm message shows, with a step label such as "1 / 2"
            // in Persian digits. The button and the confirm both go through vm.delete, and cancel
            // goes through vm.cancelDelete.
            if (f.confirmDelete == 0) {
                BigButton(
                    text = stringResource(R.string.delete),
                    onClick = { vm.delete(onBack) },
                    modifier = Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                    icon = SeniorIcons.trash,
                )
            } else {
                // The confirm sheet is placed inline where the delete button was, and is not
                // wrapped in Overlay, so the rest of the form stays usable while it shows.
                ConfirmSheet(
                    question =
                        stringResource(
                            if (f.confirmDelete == 1) R.string.contact_delete_confirm else R.string.contact_delete_confirm_2,
                            f.name,
                        ),
                    stepLabel = "${PersianDigits.toPersian(f.confirmDelete)} / ${PersianDigits.toPersian(2)}",
                    onConfirm = { vm.delete(onBack) },
                    onCancel = CancelDeleteFunction(vm),
                )
            }
        }
    }
}
