package app.aldebex.senior.voice

/** The screens the voice layer reasons about. Anything not in this list is [OTHER]. */
enum class VoiceSpot { HOME, CALLS, MESSAGES, MEDS, TODAY, READER, SETTINGS, FAMILY, SOS, PROPOSAL, LINK_REQUEST, MORE, ALBUM, ASSISTANT, OTHER }
