package app.aldebex.senior.voice

/**
 * The short non-verbal cues of the voice pipeline. Each is a few tones, [notes] as
 * (frequency in Hz, length in ms), synthesised by [ToneEarcons]. Rising cues invite or
 * acknowledge, falling ones report a miss or a failure.
 */
enum class Earcon(val notes: List<Pair<Int, Int>>) {
    /** The mic opened: speak now. */
    LISTEN(listOf(660 to 70, 880 to 110)),

    /** Something was heard. */
    GOT_IT(listOf(880 to 60, 1175 to 80)),

    /** Nothing usable was heard. */
    NOT_HEARD(listOf(587 to 90, 440 to 140)),

    /** Still working on it. */
    WORKING(listOf(523 to 60, 523 to 60)),

    /** The action was carried out. */
    DONE(listOf(523 to 70, 659 to 70, 784 to 120)),

    /** The action or the speech failed. */
    ERROR(listOf(330 to 150, 247 to 220)),
}
