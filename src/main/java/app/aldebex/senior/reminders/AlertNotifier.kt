/*
 * Raises an alarm for an AlarmFire, either by opening AlertActivity directly when the process is
 * visible or through a notification that can open it full-screen. In both cases a notification is
 * posted under an id derived from the fire's key. If the Activity opened, that notification is a
 * quiet, low-priority duplicate on the "alarms_on_screen" channel. Otherwise it is a max-priority
 * notification on "alarms" with a full-screen intent. Its answer buttons send broadcasts to
 * AlertActionReceiver, and cancel(key) removes the notification that show posted for that key.
 */
package app.aldebex.senior.reminders

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.NotificationIds
import app.aldebex.senior.core.requestCodeOf

/**
 * Показ сигнала. На переднем плане [AlertActivity] стартуем напрямую, а уведомление
 * оставляем тихим дублёром (тот же `notificationId`, смахнуть нельзя). В фоне или если
 * Activity не поднялась — полноэкранное уведомление.
 *
 * Смахнуть шторкой нельзя и в фоне: [ONGOING][NotificationCompat.Builder.setOngoing]
 * и [AUTO_CANCEL][NotificationCompat.Builder.setAutoCancel] = false; закрывают показ
 * кнопки ответа (см. [actionIntent]).
 */
object AlertNotifier {

    /** Виден ли процесс пользователю (не ниже `STARTED`); при ошибке — `false`. */
    fun isForeground(): Boolean = runCatching {
        // isAtLeast(STARTED) holds for STARTED and RESUMED. Any exception while reading the
        // lifecycle becomes false, which sends show down the notification path.
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }.getOrDefault(false)

    /** Для лекарств заголовок оформляется строкой `alert_med_title`. */
    fun title(context: Context, fire: AlarmFire): String =
        if (fire.kind == "MED") {
            // The fire title is passed as a format argument to alert_med_title. Any kind other
            // than exactly "MED" shows the title as it is.
            context.getString(R.string.alert_med_title, fire.title)
        } else {
            fire.title
        }

    /**
     * Показать сигнал.
     *
     * Порядок важен: Activity стартуем **первой**, и решение о том, виден ли сигнал на
     * экране, принимаем по результату [runCatching][kotlin.runCatching], а не только
     * по [foreground].
     */
    fun show(context: Context, fire: AlarmFire, foreground: Boolean = isForeground()) {
        // The same Intent is used for the direct start, the full-screen PendingIntent and the
        // fallback start at the end, so all three open the Activity with the same extras. NEW_TASK
        // is needed because the context here need not be an Activity.
        val activity = fire.putInto(Intent(context, AlertActivity::class.java))
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION,
            )
        // The request code comes from the key, so each fire gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same key is shown again.
        val fullScreenIntent = PendingIntent.getActivity(
            context,
            requestCodeOf("fs:${fire.key}"),
            activity,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // isMed chooses the medicine texts and the "taken" label, and adds a third UNSURE button.
        val isMed = fire.kind == "MED"
        // На переднем плане пробуем открыть Activity и отдельно проверяем, удалось ли:
        // `startActivity` может бросить исключение, если запуск из фона запрещён.
        val activityLaunched = foreground && runCatching { context.startActivity(activity) }.isSuccess
        // Уведомление остаётся единственным сигналом, когда Activity не открылась,
        // а полноэкранный показ недоступен.
        val showInNotificationOnly = !activityLaunched && !Channels.canUseFullScreen(context)
        // The channel and the priority below follow the same flag. A launched Activity gives
        // "alarms_on_screen" with LOW priority; otherwise the notification goes to "alarms" with
        // MAX.
        val builder = NotificationCompat.Builder(
            context,
            if (activityLaunched) "alarms_on_screen" else "alarms",
        )
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(title(context, fire))
            .setContentText(listOfNotNull(
                fire.subtitle,
                if (fire.subtitle == null || showInNotificationOnly) {
                    // Worked text: with subtitle "2 tablets" and the Activity open, the text is
                    // just "2 tablets". With no subtitle, only the generic string is shown. With a
                    // subtitle in the notification-only case, the text is "2 tablets — " followed
                    // by the generic string.
                    context.getString(
                        if (isMed) R.string.alert_notif_text_med else R.string.alert_notif_text_reminder,
                    )
                } else {
                    null
                },
            ).joinToString(" — "))
            // BigText, чтобы длинный текст не обрезался в одну строку.
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                listOfNotNull(
                    fire.subtitle,
                    if (fire.subtitle == null || showInNotificationOnly) {
                        // This repeats the content-text rule, so the expanded view shows the same
                        // text as the collapsed one.
                        context.getString(
                            if (isMed) R.string.alert_notif_text_med else R.string.alert_notif_text_reminder,
                        )
                    } else {
                        null
                    },
                ).joinToString(" — "),
            ))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(
                if (activityLaunched) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_MAX,
            )
            // На экране блокировки уведомление показывается целиком.
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Смахнуть шторкой нельзя, даже когда сигнал висит только в уведомлении.
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(fullScreenIntent)
            .addAction(
                0,
                context.getString(if (isMed) R.string.alert_taken else R.string.alert_done),
                actionIntent(context, fire, AlertAnswer.TAKEN),
            )
            .addAction(
                0,
                context.getString(R.string.alert_later),
                actionIntent(context, fire, AlertAnswer.LATER),
            )

        // Only medicine alarms get the UNSURE answer, giving three buttons instead of two.
        if (isMed) {
            builder.addAction(
                0,
                context.getString(R.string.alert_unsure),
                actionIntent(context, fire, AlertAnswer.UNSURE),
            )
        }

        // Полноэкранный показ нужен, только если Activity уже не на экране.
        if (!activityLaunched) {
            // Example: with foreground = false, activityLaunched is false, so the full-screen
            // intent is attached and the priority is MAX.
            builder.setFullScreenIntent(fullScreenIntent, true)
        }
        // The id depends only on the key, so showing the same key again replaces the notification
        // instead of adding a second one. The last argument is 4 only in the notification-only
        // case.
        Channels.post(
            context,
            NotificationIds.alert(fire.key),
            builder,
            if (showInNotificationOnly) 4 else 0,
        )
        // Без права на уведомления дублёр не покажется — пробуем поднять Activity напрямую.
        if (!activityLaunched && !Channels.canPost(context)) {
            // Its result is ignored; if this start fails too, this method shows nothing more.
            runCatching { context.startActivity(activity) }
        }
    }

    /** Убрать уведомление сигнала с ключом [key]. */
    fun cancel(context: Context, key: String) {
        // This uses the same NotificationIds.alert(key) as show, so it removes the notification
        // posted for that key.
        Channels.cancel(context, NotificationIds.alert(key))
    }

    /**
     * Намерение нажатия. `requestCode` свой для каждого ключа и ответа — иначе
     * `FLAG_UPDATE_CURRENT` сольёт кнопки в одно намерение.
     */
    private fun actionIntent(
        context: Context,
        fire: AlarmFire,
        answer: AlertAnswer,
    ): PendingIntent {
        // The answer travels as its enum name in the "answer" extra, with the fire's own extras
        // alongside it.
        val intent = fire.putInto(Intent(context, AlertActionReceiver::class.java))
            .setAction("app.aldebex.senior.ALERT_ANSWER")
            .putExtra("answer", answer.name)
        // Example: key "k1" gives codes from "act:k1:TAKEN" and "act:k1:LATER", so each button
        // keeps its own extras.
        return PendingIntent.getBroadcast(
            context,
            requestCodeOf("act:${fire.key}:${answer.name}"),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
