/*
 * The three answer forms a Question can expect; Question defaults to YES_NO.
 */
package app.aldebex.senior.voice

enum class QuestionKind {
    YES_NO,
    DOSE,
    CHOICE,
}
