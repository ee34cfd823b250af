/*
 * Groups a few optional values; each field defaults to null, or zero for unreadMessages.
 */
package app.aldebex.senior.voice

data class SpotFacts(
    val firstContact: String? = null,
    val unreadMessages: Int = 0,
    val nextDose: String? = null,
    val todayCount: Int? = null,
    val who: String? = null,
)
