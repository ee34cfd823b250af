/*
 * Re-arms alarms after system broadcasts about boot, app replacement and time or time-zone
 * changes. It takes the app container from the application. Before the device is unlocked it only
 * restores alarms from the mirror. After unlock it starts the container, processes pending
 * answers, reschedules everything and background work, and for a time-zone change calls the
 * container's handler last.
 */
package app.aldebex.senior.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.aldebex.senior.AldebexApp

/**
 * Заново ставит сигналы после перезагрузки, обновления приложения и смены времени
 * или часового пояса. До разблокировки устройства сигналы восстанавливаются из
 * зеркала; после — перепланируется всё расписание и фоновая работа.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * The application context is cast to AldebexApp, so it must be that class.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // Контейнер берём из приложения: приёмник создаётся системой.
        val container = (context.applicationContext as AldebexApp).container

        when (intent.action) {
            // A locked boot only restores from the mirror and never starts the container.
            Intent.ACTION_LOCKED_BOOT_COMPLETED -> runAsync {
                container.alarmScheduler.rearmFromMirror()
            }

            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> runAsync {
                // This check repeats for the other actions, because BOOT_COMPLETED or a time
                // change can arrive while the device is still locked.
                if (container.isUnlocked()) {
                    container.start()
                    // Сначала обрабатываем ответы, отложенные до этого момента.
                    container.alertEngine.drainPendingAnswers()
                } else {
                    // Устройство ещё не разблокировано: восстанавливаем сигналы из зеркала.
                    container.alarmScheduler.rearmFromMirror()
                    return@runAsync
                }
                // This runs only in the unlocked branch, after start and drainPendingAnswers,
                // because the locked branch returns early.
                container.alarmScheduler.rescheduleAll()
                container.scheduleBackgroundWork()
                // The time-zone handler runs only for that action, after all alarms have been
                // rescheduled.
                if (intent.action == Intent.ACTION_TIMEZONE_CHANGED) container.onTimeZoneChanged()
            }
        }
    }
}
