package app.aldebex.engine.voice

/**
 * What an utterance asks for. Clashes by name with `android.content.Intent`; files that use both
 * import one of them under another name.
 */
enum class Intent {
    /** Nothing the parser recognised. */
    UNKNOWN,
    CALL,
    MESSAGE,
    SET_REMINDER,
    OPEN_APP,
    /** Open the reader to have printed text read aloud. */
    READ_TEXT,
    READ_MESSAGES,
    /** Today's plan. */
    TODAY,
    TIME,
    DATE,
    /** Go to [Slots.screen]. */
    NAVIGATE,
    /** What can be said here. */
    HELP,
    SOS,
    CANCEL,
    /** Yes and no, only while a confirmation is expected. */
    CONFIRM_YES,
    CONFIRM_NO,
    /** Answers to a dose question: taken, later ([Slots.minutes]), not sure. */
    DOSE_TAKEN,
    DOSE_SNOOZE,
    DOSE_UNSURE,
    /** Controls of the speaking voice. */
    VOICE_REPEAT,
    VOICE_LOUDER,
    VOICE_SLOWER,
    VOICE_FASTER,
    VOICE_STOP,
    /** During a family talk only. */
    TALK_ANSWER,
    TALK_END,
    TALK_DECLINE,
}
