package app.aldebex.senior.wellbeing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.aldebex.model.Mood
import app.aldebex.model.MoodCheckIn
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.BatteryState
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.DeviceStatus
import app.aldebex.senior.core.Ids
import app.aldebex.senior.data.DeviceSettings
import app.aldebex.senior.data.MoodDao
import app.aldebex.senior.data.MoodRow
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.SettingsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The daily mood check-in and the low-battery nudge. The pure decision
 * (`isLow`) is a plain `fun`; the `suspend` reads/writes go through the
 * injected `SettingsStore`, `MoodDao`, `Outbox`, `Clock` and `DeviceStatus`.
 */
class Wellbeing(
    private val context: Context,
    private val moods: MoodDao,
    private val outbox: Outbox,
    private val settings: SettingsStore,
    private val status: DeviceStatus,
    private val clock: Clock,
) {
    /** YYYY-MM-DD in the device's local time — the "which day this is" key. */
    private fun today(): String = clock.localNow().toLocalDate().toString()

    /**
     * Shown after onboarding is done, from 9:00 device-local time, unless a mood
     * was already logged or the card was snoozed today.
     */
    fun moodCardVisible(minute: Flow<Long>): Flow<Boolean> = combine(
        settings.settings, minute,
    ) { s, _ ->
        val now = clock.localNow()
        // The minute tick's value is ignored. It only makes this re-run, so the card appears once
        // 9:00 passes and again after midnight even when settings don't change.
        s.onboardingDone && now.hour >= 9 &&
            s.lastMoodDay != today() && s.moodSnoozedDay != today()
    }

    /** Stores the check-in locally, queues it for upload and marks today as answered. */
    suspend fun logMood(mood: Mood) {
        val checkIn = MoodCheckIn(id = Ids.new(), mood = mood, at = clock.now())
        // The stored row and the queued check-in share one id, which also builds the outbox key.
        moods.insert(MoodRow(id = checkIn.id, mood = mood.name, at = checkIn.at))
        outbox.enqueue("mood.log", MoodCheckIn.serializer(), checkIn, "mood:${checkIn.id}", checkIn.id)
        // Today is marked answered only after the insert and enqueue return, so if either throws,
        // the card stays visible.
        val today = today()
        settings.update { it.copy(lastMoodDay = today) }
    }

    /** Only hides the card until tomorrow, nothing is recorded upstream. */
    suspend fun snoozeMood() {
        val today = today()
        settings.update { it.copy(moodSnoozedDay = today) }
    }

    /** Low means at most [LOW_PERCENT] and not charging; an unknown level counts as full. */
    fun isLow(b: BatteryState): Boolean =
        (b.percent ?: 100) <= LOW_PERCENT && !b.charging

    /** Whether the dismissible nudge sheet should currently be on screen. */
    fun nudgeVisible(battery: Flow<BatteryState>): Flow<Boolean> = combine(
        battery, settings.settings,
    ) { b, s ->
        isLow(b) && clock.now() - s.batteryNudgeDismissedAt > NUDGE_QUIET_MS
    }

    /** Only delays the nudge by [NUDGE_QUIET_MS]; nothing else changes. */
    suspend fun dismissNudge() {
        val now = clock.now()
        settings.update { it.copy(batteryNudgeDismissedAt = now) }
    }

    /**
     * Read battery now, and either post or clear the low-battery
     * notification. Nothing is posted while the nudge is still dismissed.
     */
    suspend fun checkBattery() {
        val battery = status.batteryNow()
        // Once the battery is no longer low (charging or recharged), any notification already
        // posted is cleared.
        if (!isLow(battery)) {
            // Cancel and post must use the same id, 1004, to address one notification.
            Channels.cancel(context, 1004)
            return
        }
        val now = clock.now()
        val s = settings.current()
        // This is the same quiet window as nudgeVisible. Dismissed at t, it posts again only when
        // now exceeds t + 10,800,000.
        if (now - s.batteryNudgeDismissedAt <= NUDGE_QUIET_MS) return

        val tapIntent = PendingIntent.getActivity(
            context, 41,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, "general")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(context.getString(R.string.battery_low_title))
            .setContentText(context.getString(R.string.battery_low_text))
            .setContentIntent(tapIntent)
            .setAutoCancel(true)
        Channels.post(context, 1004, notification)
    }

    /**
     * With LOW_PERCENT 15, 15% not charging is low, 16% is not. 3 × 3,600,000 ms = 10,800,000.
     */
    companion object {
        /** A battery at or below this percentage counts as "low". */
        const val LOW_PERCENT = 15

        /** Quiet period after the nudge was dismissed: 3 hours. */
        const val NUDGE_QUIET_MS = 10_800_000L
    }
}
