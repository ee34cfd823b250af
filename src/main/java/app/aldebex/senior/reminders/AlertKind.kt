package app.aldebex.senior.reminders

/** The alert sources the engine arbitrates between. */
object AlertKind {
    /**
     * These codes are embedded in every key. Changing one means existing keys no longer match,
     * e.g. "REM:7@0".
     */
    const val MED = "MED"
    const val REMINDER = "REM"

    /**
     * Identifies one case: a source, the row, and the firing it is reporting on.
     *
     * The firing time is part of the key, so one occurrence of a repeating rule never
     * resolves another.
     */
    fun key(kind: String, itemId: String, dueAt: Long): String = "$kind:$itemId@$dueAt"
}
