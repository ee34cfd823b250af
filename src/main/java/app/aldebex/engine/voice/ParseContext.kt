package app.aldebex.engine.voice

import app.aldebex.model.AddressForm
import app.aldebex.model.Contact
import java.time.LocalDateTime
import java.time.ZoneId

/** What the parser needs besides the words: the moment, who and what can be named, and the dialog state. */
data class ParseContext(
    /** Local time in [zone]; relative days and times count from here. */
    val now: LocalDateTime,
    val zone: ZoneId,
    val contacts: List<Contact> = emptyList(),
    val installedApps: List<InstalledApp> = emptyList(),
    val addressForm: AddressForm = AddressForm.SHOMA,
    /** A yes/no answer is awaited: "بله" and "نه" become [Intent.CONFIRM_YES] and [Intent.CONFIRM_NO]. */
    val expectingConfirmation: Boolean = false,
    /** A dose question is open: "بعداً", "یادم نیست" … answer it. */
    val expectingDose: Boolean = false,
    /** A family talk is ringing or live: "جواب بده", "قطع کن", "رد کن" control it. */
    val talkActive: Boolean = false,
)
