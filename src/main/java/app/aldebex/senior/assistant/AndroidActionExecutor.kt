/*
 * Carries out agent actions on the device: calls and messages start Telephony intents, apps launch
 * through InstalledApps, and reminders are saved as one-off blueprint changes via
 * ConfigRepository. Each method reports success as a Boolean; the emergency action just runs the
 * sos lambda the owning activity supplied.
 */
package app.aldebex.senior.assistant

import android.content.Context
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.model.ConfigChange
import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.model.Schedule
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.InstalledApps
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.data.ConfigRepository

/**
 * The real [ActionExecutor], delegating to telephony and installed apps and recording reminders in
 * the blueprint.
 */
class AndroidActionExecutor(
    private val context: Context,
    private val config: ConfigRepository,
    private val apps: InstalledApps,
    /** The owning activity's emergency path. */
    private val sos: () -> Unit,
) : ActionExecutor {

    override fun call(number: String): Boolean =
        Telephony.start(context, Telephony.callIntent(context, number))

    /**
     * The SMS intent takes a list of recipients; here it holds exactly the one number.
     */
    override fun sendMessage(number: String, body: String): Boolean =
        Telephony.start(context, Telephony.smsIntent(listOf(number), body))

    override suspend fun setReminder(atMs: Long, text: String): Boolean {
        val reminder = Reminder(
            id = Ids.new(),
            title = text,
            kind = ReminderKind.GENERAL,
            schedule = Schedule(oneOffAt = atMs),
        )
        // Any ConfigApplyResult other than Applied makes this return false.
        return config.applyChanges(listOf(ConfigChange.ReminderUpsert(reminder)), ConfigRepository.SENIOR) is
            ConfigApplyResult.Applied
    }

    override fun openApp(packageName: String): Boolean = apps.launch(packageName)

    override fun startSos() = sos()
}
