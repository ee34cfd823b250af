package app.aldebex.senior.sos

/** An SOS contact: their name and phone number. */
data class SosTarget(val name: String, val phone: String)
