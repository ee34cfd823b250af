/*
 * Serializable navigation destination whose optional reminder id defaults to null when omitted.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data class ReminderEditRoute(val id: String? = null)
