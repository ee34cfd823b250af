package app.aldebex.senior.voice

/** A phone call's state. */
enum class PhoneCall { IDLE, RINGING, OFFHOOK }
