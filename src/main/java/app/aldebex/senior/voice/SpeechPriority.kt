package app.aldebex.senior.voice

/** Speech-floor priority. */
internal enum class SpeechPriority { OTHER, MESSAGE, ALARM, CALL, SOS }
