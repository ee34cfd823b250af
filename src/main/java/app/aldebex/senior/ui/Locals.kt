package app.aldebex.senior.ui

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.res.stringResource

import app.aldebex.model.AddressForm

/** The app-wide SOS and home actions, provided by the navigation host. */
val LocalAppActions = staticCompositionLocalOf { AppActions() }

/** Whether the senior turned on the big red SOS button (device setting, off by default). */
val LocalSosButton = compositionLocalOf { false }

/** How the app addresses the senior, from the blueprint; "shoma" until one is provided. */
val LocalAddressForm = compositionLocalOf { AddressForm.SHOMA }

/** The string in the senior's address form: [toRes] for the familiar "to", [shomaRes] for "shoma". */
@Composable
@ReadOnlyComposable
fun formText(@StringRes toRes: Int, @StringRes shomaRes: Int): String =
    stringResource(if (LocalAddressForm.current == AddressForm.SHOMA) shomaRes else toRes)
