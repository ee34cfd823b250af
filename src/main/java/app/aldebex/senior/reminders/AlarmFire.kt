package app.aldebex.senior.reminders

import android.content.Context
import android.content.Intent
import app.aldebex.senior.data.ArmedAlarm

/**
 * The identity of one alarm firing, and the intent extras it travels in.
 *
 * This object is the single reading and writing of those extras. The slot is kept explicit
 * rather than inferred from [action].
 */
data class AlarmFire(
    val kind: String,
    val itemId: String,
    val dueAt: Long,
    val attempt: Int,
    val action: String,
    val title: String,
    val subtitle: String?,
    /** [SLOT_NEXT] for the next scheduled firing, [SLOT_FOLLOW_UP] for a snooze/repeat. */
    val slot: Int,
) {
    /**
     * Attempt, action and slot are left out, so every firing of one occurrence shares a key. For
     * example, kind "MED", item "42" and dueAt 1000 give "MED:42@1000".
     */
    val key: String get() = AlertKind.key(kind, itemId, dueAt)

    /**
     * This writes the same eight extras as putInto. A new extra has to be added to both of them
     * and read back in from(intent).
     */
    fun toIntent(context: Context): Intent =
        Intent(context, AlarmReceiver::class.java).setAction(AlarmReceiver.ACTION_ALARM)
            .putExtra(EXTRA_KIND, kind)
            .putExtra(EXTRA_ITEM, itemId)
            .putExtra(EXTRA_DUE, dueAt)
            .putExtra(EXTRA_ATTEMPT, attempt)
            .putExtra(EXTRA_ACTION, action)
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_SUBTITLE, subtitle)
            .putExtra(EXTRA_SLOT, slot)

    /** Attach the extras to an intent the caller routes elsewhere. */
    fun putInto(intent: Intent): Intent = intent
        .putExtra(EXTRA_KIND, kind)
        .putExtra(EXTRA_ITEM, itemId)
        .putExtra(EXTRA_DUE, dueAt)
        .putExtra(EXTRA_ATTEMPT, attempt)
        .putExtra(EXTRA_ACTION, action)
        .putExtra(EXTRA_TITLE, title)
        .putExtra(EXTRA_SUBTITLE, subtitle)
        .putExtra(EXTRA_SLOT, slot)

    companion object {
        /** Values of [action]. */
        const val FIRE = "FIRE"
        const val TIMEOUT = "TIMEOUT"

        /** The next scheduled firing, and a snooze/repeat follow-up: separate PendingIntent slots. */
        const val SLOT_NEXT = 0
        const val SLOT_FOLLOW_UP = 1

        // The names are private, so every read and write of these extras goes through this object.
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_ITEM = "item"
        private const val EXTRA_DUE = "due"
        private const val EXTRA_ATTEMPT = "attempt"
        private const val EXTRA_ACTION = "action"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SUBTITLE = "subtitle"
        private const val EXTRA_SLOT = "slot"

        /** Null when the intent never described an alarm — the caller ignores those. */
        fun from(intent: Intent): AlarmFire? {
            // The item id is the only required extra. If any other extra is missing, it falls back
            // to REMINDER, dueAt 0, attempt 1, FIRE, an empty title or SLOT_NEXT.
            val itemId = intent.getStringExtra(EXTRA_ITEM) ?: return null
            return AlarmFire(
                kind = intent.getStringExtra(EXTRA_KIND) ?: AlertKind.REMINDER,
                itemId = itemId,
                dueAt = intent.getLongExtra(EXTRA_DUE, 0L),
                attempt = intent.getIntExtra(EXTRA_ATTEMPT, 1),
                action = intent.getStringExtra(EXTRA_ACTION) ?: FIRE,
                title = intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                subtitle = intent.getStringExtra(EXTRA_SUBTITLE),
                slot = intent.getIntExtra(EXTRA_SLOT, SLOT_NEXT),
            )
        }

        // Copies a stored row field for field, so a rebuilt fire matches the one that was armed.
        fun from(alarm: ArmedAlarm): AlarmFire = AlarmFire(
            kind = alarm.kind,
            itemId = alarm.itemId,
            dueAt = alarm.dueAt,
            attempt = alarm.attempt,
            action = alarm.action,
            title = alarm.title,
            subtitle = alarm.subtitle,
            slot = alarm.slot,
        )
    }
}
