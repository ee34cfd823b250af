/*
 * Posts and removes the notification for one family message. notify builds a tap intent to
 * MainActivity that carries the message id, picks a body text by message kind, and hands the
 * builder to Channels.post. cancel and id derive the same number from the message id, so a post
 * and its later removal always target the same notification.
 */
package app.aldebex.senior.family

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.aldebex.model.FamilyMessage
import app.aldebex.model.MessageKind
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.NotificationIds

/**
 * Pop a heads-up for a message from a family member. Each message gets its
 * own id so a burst does not collapse into one.
 */
object MessageNotifier {

    fun notify(context: Context, message: FamilyMessage) {
        val open = Intent(context, MainActivity::class.java)
            .setAction("app.aldebex.senior.OPEN_MESSAGE")
            .putExtra("id", message.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the notification id, so each message gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same message is posted again.
        val pi = PendingIntent.getActivity(
            context, id(message.id), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Photo and voice messages show a fixed label instead of content, and a text message with
        // null text shows an empty body.
        val body = when (message.kind) {
            MessageKind.TEXT -> message.text.orEmpty()
            MessageKind.PHOTO -> context.getString(R.string.message_card_photo)
            MessageKind.VOICE -> context.getString(R.string.message_card_voice)
        }
        // setOnlyAlertOnce lets a repost under the same id update the notification silently.
        val n = NotificationCompat.Builder(context, "family")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(context.getString(R.string.message_notif_title, message.fromName))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
        Channels.post(context, id(message.id), n)
    }

    fun cancel(context: Context, messageId: String) =
        Channels.cancel(context, id(messageId))

    /**
     * The "msg:" prefix keeps message keys apart from proposal keys, which use "prp:" with the
     * same NotificationIds.family.
     */
    fun id(messageId: String): Int =
        NotificationIds.family("msg:$messageId")
}
