package app.aldebex.senior.permissions

import android.Manifest
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.aldebex.model.CheckState
import app.aldebex.model.SetupCheck

/**
 * Reads how far the phone is set up for the app, one [SetupCheck] at a time, straight from the
 * system: nothing is cached, so a grant made in a system screen shows on the next read.
 *
 * A check whose feature still works in a reduced way reads [CheckState.DEGRADED] (alarms ring a
 * little late, reminders show as a notification instead of over the lock screen, the system may
 * stop the app to save battery, only the rough location is known); one whose feature does not
 * work at all reads [CheckState.MISSING].
 */
class SetupHealthChecker(
    private val context: Context,
    /** Whether exact alarms may be set; asked only when that check is read. */
    private val canExact: () -> Boolean,
) {
    /** Every check with its state, as the heartbeat reports them. */
    fun check(): Map<SetupCheck, CheckState> = SetupCheck.entries.associateWith { state(it) }

    fun state(check: SetupCheck): CheckState = when (check) {
        SetupCheck.HOME_ROLE -> okOr(isHome(), CheckState.MISSING)
        SetupCheck.NOTIFICATIONS ->
            okOr(NotificationManagerCompat.from(context).areNotificationsEnabled(), CheckState.MISSING)
        SetupCheck.EXACT_ALARMS -> okOr(canExact(), CheckState.DEGRADED)
        SetupCheck.FULL_SCREEN_INTENT -> okOr(canFullScreen(), CheckState.DEGRADED)
        SetupCheck.BATTERY -> okOr(ignoresBatteryOptimizations(), CheckState.DEGRADED)
        SetupCheck.MIC -> okOr(granted(Manifest.permission.RECORD_AUDIO), CheckState.MISSING)
        SetupCheck.CAMERA -> okOr(granted(Manifest.permission.CAMERA), CheckState.MISSING)
        SetupCheck.LOCATION -> when {
            granted(Manifest.permission.ACCESS_FINE_LOCATION) -> CheckState.OK
            granted(Manifest.permission.ACCESS_COARSE_LOCATION) -> CheckState.DEGRADED
            else -> CheckState.MISSING
        }
        SetupCheck.CALL -> okOr(granted(Manifest.permission.CALL_PHONE), CheckState.MISSING)
        SetupCheck.SMS -> okOr(granted(Manifest.permission.SEND_SMS), CheckState.MISSING)
    }

    /**
     * Whether an incoming caller can be named aloud: the call state tells that the phone rings,
     * the call log gives the number to look up.
     */
    fun callNames(): CheckState = when {
        !granted(Manifest.permission.READ_PHONE_STATE) -> CheckState.MISSING
        !granted(Manifest.permission.READ_CALL_LOG) -> CheckState.DEGRADED
        else -> CheckState.OK
    }

    private fun okOr(ok: Boolean, otherwise: CheckState): CheckState = if (ok) CheckState.OK else otherwise

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Whether this app is the phone's home screen. */
    private fun isHome(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) == true
        } else {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName == context.packageName
        }

    /** Full-screen reminders need a grant from Android 14 on; before that they are always allowed. */
    private fun canFullScreen(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true

    private fun ignoresBatteryOptimizations(): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true
}
