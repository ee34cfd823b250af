/*
 * A question prompt; unless set otherwise it is yes/no, with no choices and OTHER priority.
 */
package app.aldebex.senior.voice

data class Question(
    val prompt: String,
    val kind: QuestionKind = QuestionKind.YES_NO,
    val choices: List<String> = emptyList(),
    val priority: SpeechPriority = SpeechPriority.OTHER,
)
