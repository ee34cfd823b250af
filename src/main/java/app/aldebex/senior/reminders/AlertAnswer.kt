package app.aldebex.senior.reminders

/** The three ways an alert can be answered.  */
enum class AlertAnswer {
    /**
     * These names travel as strings in EXTRA_ANSWER. Renaming one means taps on chips already
     * posted with the old name are ignored.
     */
    TAKEN, LATER, UNSURE
}
