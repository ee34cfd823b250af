package app.aldebex.senior.calls

/** [ContactForm.error] の種類。 */
enum class ContactError { NAME, PHONE, LAST_EMERGENCY, GENERIC }
