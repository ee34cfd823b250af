package app.aldebex.engine.voice

/** The details an utterance carried. Each is null (or false) when it was not said. */
data class Slots(
    /** The resolved contact. */
    val contactId: String? = null,
    val contactName: String? = null,
    /** A spoken number, or the resolved contact's first number. */
    val phoneNumber: String? = null,
    /** The person picked the contact themselves (from a list or a correction). */
    val confirmed: Boolean = false,
    /** The words that named the person, as said. */
    val query: String? = null,
    /** Minutes of a "later" dose answer. */
    val minutes: Int? = null,
    val screen: VoiceScreen? = null,
    /** Message text, or what a reminder is for. */
    val body: String? = null,
    /** Reminder time, epoch ms. */
    val at: Long? = null,
    /** [at] as said back to the person ("فردا ساعت ۸ صبح"). */
    val atText: String? = null,
    val appPackage: String? = null,
    val appLabel: String? = null,
)
