/*
 * Renders the gift-claim flow entirely from the ViewModel's `ui` state and forwards every user
 * action back to `GiftViewModel` without keeping any state of its own. While `ui.preview` is null
 * the screen asks for a code. Once a preview exists, it shows the pack's contents, an optional
 * creator link with scope choices, and accept or decline buttons. Any `ui.error` is mapped to a
 * warning banner below whichever phase is showing.
 */
package app.aldebex.senior.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.model.SetupPackCode
import app.aldebex.senior.R
import app.aldebex.senior.circle.ScopePicker
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SectionTitle
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.Tone

/**
 * Claim a shared setup pack: enter its code, preview the contacts, emergency
 * contact, medications and reminders it contains, and optionally also accept a
 * link to its creator.
 */
@Composable
fun GiftScreen(
    onBack: () -> Unit,
    onApplied: (Boolean) -> Unit,
    initialCode: String? = null,
    // Keyed on the gift code so each code gets its own ViewModel.
    vm: GiftViewModel = LocalContainer.current.let { container ->
        viewModel(
            key = "gift-${initialCode.orEmpty()}",
            factory = viewModelFactory {
                // `createSavedStateHandle()` draws from the creation extras that `viewModel`
                // supplies, so the ViewModel gets its saved state together with the captured
                // container and the starting code.
                initializer { GiftViewModel(container, createSavedStateHandle(), initialCode) }
            },
        )
    },
) {
    // Collection follows the lifecycle, so state is only gathered while the screen is at least
    // started; every branch below re-reads this snapshot.
    val ui by vm.ui.collectAsStateWithLifecycle()

    SeniorScreen(
        title = stringResource(R.string.gift_title),
        onBack = onBack,
        configured = ui.configured,
    ) {
        val preview = ui.preview
        // A null preview is the sole switch between the code-entry phase and the review phase;
        // nothing here sets it, so only the ViewModel moves the screen between phases.
        if (preview == null) {
            BodyText(stringResource(R.string.gift_body), secondary = true)

            // The field is always enabled and holds the raw code, while `GiftCodeVisual` changes
            // only how it is displayed.
            BigTextField(
                value = ui.code,
                onValueChange = vm::onCode,
                label = stringResource(R.string.gift_code_label),
                keyboardType = KeyboardType.Number,
                visualTransformation = GiftCodeVisual,
                enabled = true,
            )

            // The button is enabled only when `SetupPackCode.isComplete` accepts the current code
            // and no check is running, and its label switches to the checking text while
            // `ui.loading` is true.
            BigButton(
                text = stringResource(
                    if (ui.loading) R.string.gift_checking else R.string.gift_check,
                ),
                onClick = vm::check,
                modifier = Modifier.fillMaxWidth(),
                icon = AldebexIcons.gift,
                enabled = SetupPackCode.isComplete(ui.code) && !ui.loading,
            )
        } else {
            Text(
                text = stringResource(
                    R.string.gift_preview_title,
                    preview.createdByName,
                    preview.relationLabel,
                ),
                color = AldebexTheme.colors.text,
                style = AldebexTheme.type.headline,
            )

            SeniorCard {
                val contacts = preview.contents.contacts
                // The emergency contact is resolved by matching `emergencyContactId` against the
                // pack's own contacts, so an id that matches none of them yields null and no
                // emergency line.
                val emergency = contacts
                    .firstOrNull { it.id == preview.contents.emergencyContactId }

                // Unlike the lines below, the contacts line is not guarded, so an empty contact
                // list still shows the label with an empty name list.
                BodyText(
                    stringResource(R.string.gift_contacts, contacts.joinToString("، ") { it.name }),
                )
                if (emergency != null) {
                    BodyText(stringResource(R.string.gift_emergency, emergency.name))
                }
                // The medications and reminders lines are left out entirely when their lists are
                // empty rather than shown blank.
                if (preview.contents.medications.isNotEmpty()) {
                    BodyText(
                        stringResource(
                            R.string.gift_meds,
                            preview.contents.medications.joinToString("، ") { it.name },
                        ),
                    )
                }
                if (preview.contents.reminders.isNotEmpty()) {
                    BodyText(
                        stringResource(
                            R.string.gift_reminders,
                            preview.contents.reminders.joinToString("، ") { it.title },
                        ),
                    )
                }
            }

            // Shown only when the device is already configured.
            if (ui.configured) {
                InfoBanner(
                    text = stringResource(R.string.gift_keeps_yours),
                    tone = Tone.INFO,
                    icon = AldebexIcons.shield,
                )
            }

            // Optional link to the pack's creator.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Weight 1 lets the label take the remaining width, which keeps the switch pinned
                // at the end of the row.
                Text(
                    text = stringResource(R.string.gift_accept_link, preview.createdByName),
                    modifier = Modifier.weight(1f),
                    color = AldebexTheme.colors.text,
                    style = AldebexTheme.type.body,
                )
                Switch(
                    checked = ui.acceptLink,
                    onCheckedChange = vm::setAcceptLink,
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = AldebexTheme.colors.accent,
                    ),
                )
            }

            // The scope picker appears only while the link switch is on, and it edits `ui.grants`
            // through `vm::setGrant`.
            if (ui.acceptLink) {
                SectionTitle(text = stringResource(R.string.link_request_choose))
                ScopePicker(
                    grants = ui.grants,
                    onChange = vm::setGrant,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // The screen does not call `onApplied` itself; it hands the callback to
                // `vm.accept`, which decides when to call it and with what value. Accepting is
                // blocked while loading.
                BigButton(
                    text = stringResource(R.string.gift_accept),
                    onClick = { vm.accept(onApplied) },
                    modifier = Modifier.weight(1f),
                    style = BigButtonStyle.SUCCESS,
                    icon = AldebexIcons.check,
                    enabled = !ui.loading,
                )
                // Declining is not gated on `ui.loading`, so it stays clickable during a pending
                // operation.
                BigButton(
                    text = stringResource(R.string.gift_decline),
                    onClick = vm::decline,
                    modifier = Modifier.weight(1f),
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.close,
                )
            }
        }

        // The error banner sits outside the preview branch, so it can appear in either phase.
        // Because the `when` is used as an expression over `GiftError`, adding a new error value
        // will not compile until it gets a string here.
        ui.error?.let { err ->
            InfoBanner(
                text = stringResource(
                    when (err) {
                        GiftError.NOT_FOUND -> R.string.gift_error_not_found
                        GiftError.EXPIRED -> R.string.gift_error_expired
                        GiftError.USED -> R.string.gift_error_used
                        GiftError.OFFLINE -> R.string.gift_error_offline
                        GiftError.LOCKED -> R.string.gift_error_locked
                        GiftError.GENERIC -> R.string.gift_error_generic
                    },
                ),
                tone = Tone.WARN,
            )
        }
    }
}
