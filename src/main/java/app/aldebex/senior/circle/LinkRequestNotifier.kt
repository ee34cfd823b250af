/*
 * Posts and removes the notification telling the senior that someone asked to join their circle.
 * notify builds a tap intent that opens MainActivity with the link's id and posts it under a key
 * built from that id. cancel passes the same "link:" key to clear it, so both must keep that key
 * format.
 */
package app.aldebex.senior.circle

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.aldebex.model.Link
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.NotificationIds

/**
 * Tells the senior that somebody asked to join their circle.
 */
object LinkRequestNotifier {

    fun notify(context: Context, link: Link) {
        val open = Intent(context, MainActivity::class.java)
            .setAction("app.aldebex.senior.OPEN_LINK")
            .putExtra("id", link.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The link id's hash is the request code, which keeps each request's PendingIntent apart.
        // FLAG_UPDATE_CURRENT refreshes its extras when the same link is notified again.
        val pending = PendingIntent.getActivity(
            context, link.id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val body = context.getString(R.string.circle_request_notif, link.memberName, link.relationLabel)
        val builder = NotificationCompat.Builder(context, "family")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(context.getString(R.string.circle_request_title))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            // Updating the same request's notification doesn't alert again.
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
        Channels.post(context, NotificationIds.family("link:${link.id}"), builder)
    }

    fun cancel(context: Context, linkId: String) {
        Channels.cancel(context, NotificationIds.family("link:$linkId"))
    }
}
