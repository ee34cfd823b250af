/*
 * Holds reply screen state: recording time, the recorded take and its length, playback and send
 * outcome.
 */
package app.aldebex.senior.family

data class ReplyUi(
    val recordingSeconds: Int? = null,
    val takePath: String? = null,
    val takeMs: Long = 0L,
    val playing: Boolean = false,
    val sent: Sent? = null,
    val error: Int? = null,
    val busy: Boolean = false,
) {
    enum class Sent { SEEN, VOICE }
}
