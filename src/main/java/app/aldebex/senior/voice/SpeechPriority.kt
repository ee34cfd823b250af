package app.aldebex.senior.voice

/** Speech-floor priority. */
enum class SpeechPriority { OTHER, MESSAGE, ALARM, CALL, SOS }
