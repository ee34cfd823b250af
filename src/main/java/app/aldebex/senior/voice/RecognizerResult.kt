/*
 * Recognized text, with a confidence that defaults to null and a hasUnknown flag that defaults to
 * false.
 */
package app.aldebex.senior.voice

data class RecognizerResult(
    val text: String,
    val confidence: Float? = null,
    val hasUnknown: Boolean = false,
)
