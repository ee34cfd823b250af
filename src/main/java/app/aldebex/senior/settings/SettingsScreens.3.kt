package app.aldebex.senior.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.R
import app.aldebex.senior.ui.SeniorCard

/**
 * Reading .value here, during composition, makes each caller recompose whenever smsLocation
 * changes.
 */
private fun smsLocationOn(smsLocation: State<Boolean>): Boolean = smsLocation.value

@Composable
private fun ColumnScope.smsLocationCard(vm: SettingsViewModel, smsLocation: State<Boolean>) {
  // SMS location switch, followed by a caption for its current state.
  Row(verticalAlignment = Alignment.CenterVertically) {
    Text(
      stringResource(R.string.settings_sos_sms_location),
      style = AldebexTheme.type.body,
      color = AldebexTheme.colors.text,
      modifier = Modifier.weight(1f),
    )
    // The switch only shows what smsLocation holds; a tap calls the view model setter and does not
    // flip it by itself.
    Switch(
      checked = smsLocationOn(smsLocation),
      onCheckedChange = vm::setIncludeSmsLocation,
      colors = SwitchDefaults.colors(checkedTrackColor = AldebexTheme.colors.accent),
    )
  }
  // Reads the same state as the switch, so the caption always matches its position.
  Text(
    stringResource(
      if (smsLocationOn(smsLocation)) R.string.settings_sos_sms_location_on
      else R.string.settings_sos_sms_location_off,
    ),
    style = AldebexTheme.type.caption,
    color = AldebexTheme.colors.textSecondary,
  )
}

/**
 * Unlike the SMS location card, the caption stays the same whether checked or not.
 */
@Composable
private fun SwitchCard(title: String, body: String, checked: Boolean, onChange: (Boolean) -> Unit) {
  SeniorCard {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        title,
        style = AldebexTheme.type.body,
        color = AldebexTheme.colors.text,
        modifier = Modifier.weight(1f),
      )
      Switch(
        checked = checked,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(checkedTrackColor = AldebexTheme.colors.accent),
      )
    }
    Text(body, style = AldebexTheme.type.caption, color = AldebexTheme.colors.textSecondary)
  }
}
