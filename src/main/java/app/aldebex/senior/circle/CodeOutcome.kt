/*
 * Maps link status to an outcome: PENDING waits, ACTIVE joined, REJECTED declined, and a null link
 * or any other status gives CLOSED.
 */
package app.aldebex.senior.circle

import app.aldebex.model.Link
import app.aldebex.model.LinkStatus

/** リンクの状態から出す結果 */
enum class CodeOutcome {
    WAITING,
    JOINED,
    DECLINED,
    /** リンクが無いか、上記以外の状態 */
    CLOSED;

    companion object {
        fun of(link: Link?): CodeOutcome = when (link?.status) {
            LinkStatus.PENDING -> WAITING
            LinkStatus.ACTIVE -> JOINED
            LinkStatus.REJECTED -> DECLINED
            else -> CLOSED
        }
    }
}
