package app.aldebex.engine.voice

/** The screens voice can go to; [HOME] and [BACK] move within the back stack. */
enum class VoiceScreen { HOME, BACK, MEDS, MESSAGES, TODAY, CALLS, READER, SETTINGS, FAMILY }
