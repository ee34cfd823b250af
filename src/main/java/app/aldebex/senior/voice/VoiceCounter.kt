package app.aldebex.senior.voice

/** Local reliability counters. */
enum class VoiceCounter { TURN, UNDERSTOOD, RETRY, CHOICES_SHOWN, NOT_UNDERSTOOD, CLOUD_TURN, CLOUD_FALLBACK }
