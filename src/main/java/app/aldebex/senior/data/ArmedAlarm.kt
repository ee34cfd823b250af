/*
 * A serializable record of one armed alarm: its due and fire times, attempt count, display text,
 * action and slot. Subtitle and schedule default to null, so decoding can omit them.
 */
package app.aldebex.senior.data

import app.aldebex.model.Schedule
import kotlinx.serialization.Serializable

@Serializable
data class ArmedAlarm(
    val key: String,
    val kind: String,
    val itemId: String,
    val dueAt: Long,
    val attempt: Int,
    val fireAt: Long,
    val title: String,
    val subtitle: String? = null,
    val action: String,
    val slot: Int,
    val schedule: Schedule? = null,
)
