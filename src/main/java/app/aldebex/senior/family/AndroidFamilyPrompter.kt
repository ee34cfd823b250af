/*
 * Shows an incoming family command as a high-priority notification and also emits the command id
 * on requests so an open screen can react at once. Tapping the notification starts MainActivity
 * with the OPEN_REQUEST action and the id as an extra. prompt and dismiss both derive the
 * notification id from NotificationIds.family, so dismiss must be given the same id string that
 * prompt received.
 */
package app.aldebex.senior.family

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.aldebex.model.Command
import app.aldebex.model.CommandType
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.NotificationIds
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class AndroidFamilyPrompter(private val context: Context) : FamilyPrompter {

    /**
     * There is no replay and room for 8 buffered ids, so tryEmit never suspends. Ids emitted while
     * no collector is subscribed are lost, but the notification still shows.
     */
    private val _requests = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val requests: SharedFlow<String> = _requests

    override fun prompt(command: Command) {
        val who = command.issuedByName
        // The when is used as a value with no else branch, so every new CommandType needs its own
        // text here.
        val text = when (command.type) {
            CommandType.REQUEST_PHOTO -> context.getString(R.string.request_photo_notif, who)
            CommandType.REQUEST_LOCATION -> context.getString(R.string.request_location_notif, who)
            CommandType.RING -> context.getString(R.string.ring_from, who)
        }
        // Tapping the notification opens the request screen directly, not just the app.
        val open = Intent(context, MainActivity::class.java)
            .setAction("app.aldebex.senior.OPEN_REQUEST")
            .putExtra("id", command.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the command id's hash, so different commands keep separate
        // PendingIntents. With FLAG_UPDATE_CURRENT, prompting again for the same id refreshes the
        // extras of the existing PendingIntent.
        val pending = PendingIntent.getActivity(
            context,
            command.id.hashCode(),
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = NotificationCompat.Builder(context, "family")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(context.getString(R.string.request_notif_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
        Channels.post(context, NotificationIds.family(command.id), notif)

        // Let an open UI show the request screen right away.
        _requests.tryEmit(command.id)
    }

    override fun dismiss(commandId: String) {
        Channels.cancel(context, NotificationIds.family(commandId))
    }
}
