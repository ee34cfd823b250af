/*
 * Display data for one question: its prompt, its choices and a yes/no flag.
 */
package app.aldebex.senior.voice

data class QuestionUi(
    val prompt: String,
    val choices: List<String>,
    val yesNo: Boolean,
)
