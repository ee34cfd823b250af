/*
 * Builds the screen for sending a text message to a saved contact, driven entirely by
 * MessageViewModel's contacts and ui state flows. Picking a row selects the recipient, the mic
 * button or the text field fills the message, and the buttons ask the view model to read it back
 * or start sending. When the view model sets a positive confirm step and the chosen contact is in
 * the list, a confirm sheet is drawn over the screen; its answers go back through yes and no.
 */
package app.aldebex.senior.messages

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.MicButton
import app.aldebex.designsystem.components.MicState
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.senior.R
import app.aldebex.senior.calls.Overlay
import app.aldebex.senior.calls.PersonAvatar
import app.aldebex.senior.core.hasPermission
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.formText
import app.aldebex.senior.ui.rememberPermissionRequest

/** Message screen: a contact picker, a dictation field, read-back, and a confirm step before
 *  sending. */
@Composable
fun MessageScreen(
    contactId: String?,
    onBack: () -> Unit,
    vm: MessageViewModel = run {
        val container = LocalContainer.current
        // The factory lambda runs only when no MessageViewModel exists yet for the current owner,
        // so a later change of contactId does not reach an existing view model.
        viewModel { MessageViewModel(container, createSavedStateHandle(), contactId) }
    },
) {
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val ui by vm.ui.collectAsStateWithLifecycle()
    // The launcher's callback gets the grant result, so listening starts only after the user
    // allows the permission.
    val requestPermission = rememberPermissionRequest { if (it) vm.listen() }
    // Each ON_STOP, for example when the app goes to the background, tells the view model the
    // screen is hidden.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.onHidden() }
    val ctx = LocalContext.current
    // This is null when nothing is selected or when toId names no loaded contact, and then the
    // confirm sheet below is not shown.
    val chosen = contacts.firstOrNull { it.contact.id == ui.toId }

    Box(Modifier.fillMaxSize()) {
        SeniorScreen(title = stringResource(R.string.msg_title), onBack = onBack) {
            SectionTitle(stringResource(R.string.msg_to))
            // The empty state is drawn only when there are no contacts, and the forEach that
            // follows then draws no rows.
            if (contacts.isEmpty()) EmptyState(stringResource(R.string.calls_empty), AldebexIcons.users)
            contacts.forEach { c ->
                BigListItem(
                    title = c.contact.name,
                    subtitle = c.contact.relation,
                    onClick = { vm.select(c.contact.id) },
                    leading = { PersonAvatar(c.contact.name, c.photoPath, 52.dp) },
                    trailing = if (c.contact.id == ui.toId) {
                        // Only the row whose id matches the selected recipient gets a trailing
                        // element; every other row passes null.
                        ComposableSingletonsMessageScreen.lambda624886345
                    } else null,
                )
            }

            SectionTitle(formText(R.string.msg_say, R.string.msg_say_shoma))
            // When voice input is unavailable, the mic button is replaced by a notice, so the text
            // field is the only way to enter text.
            if (ui.voiceAvailable) {
                MicButton(
                    state = if (ui.listening) MicState.LISTENING else MicState.IDLE,
                    onClick = {
                        if (ctx.hasPermission(Manifest.permission.RECORD_AUDIO)) vm.listen()
                        else requestPermission(listOf(Manifest.permission.RECORD_AUDIO))
                    },
                )
            } else {
                InfoBanner(text = stringResource(R.string.assistant_no_recognizer), tone = Tone.INFO)
            }
            // Partial recognition result, when there is one.
            ui.partial?.let {
                // The partial result is shown in quotation marks next to the field and is not
                // placed into it.
                Text("«$it»", color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.body)
            }

            BigTextField(
                value = ui.text,
                onValueChange = vm::setText,
                label = stringResource(R.string.msg_text_label),
                singleLine = false,
                minLines = 3,
            )

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                BigButton(
                    text = stringResource(R.string.msg_read_back),
                    onClick = { vm.readBack() },
                    modifier = Modifier.weight(1f),
                    style = BigButtonStyle.SECONDARY,
                    icon = SeniorIcons.speaker,
                )
                BigButton(
                    text = stringResource(R.string.send),
                    onClick = vm::askToSend,
                    modifier = Modifier.weight(1f),
                    icon = SeniorIcons.send,
                )
            }
            ui.notice?.let {
                InfoBanner(
                    text = stringResource(it),
                    tone = if (it == R.string.msg_sent_to_app) Tone.OK else Tone.INFO,
                )
            }
        }

        // Confirm sheet shown before sending.
        if (ui.confirmStep > 0 && chosen != null) {
            Overlay {
                ConfirmSheet(
                    question = stringResource(R.string.msg_confirm, chosen.contact.name),
                    onConfirm = { vm.yes() },
                    onCancel = vm::no,
                    description = "«${ui.text}»",
                    stepLabel = if (ui.confirmStep > 1) {
                        // The label appears only from step 2 on, and both numbers are fixed at 2.
                        // With confirmStep 1 it is null; with confirmStep 2 it reads two of two in
                        // Persian digits.
                        PersianDigits.toPersian(2) + " / " + PersianDigits.toPersian(2)
                    } else null,
                ) {
                    // The trailing content block passes a larger 80 dp avatar of the recipient to
                    // the sheet, compared with 52 dp in the list rows.
                    PersonAvatar(chosen.contact.name, chosen.photoPath, 80.dp)
                }
            }
        }
    }
}
