package app.aldebex.senior.circle

import app.aldebex.model.Link
import app.aldebex.model.LinkCode
import app.aldebex.model.LinkStatus

/**
 * What the screen shows — the code, the time left on it, and what happened
 * to the link that used it.
 */
data class LinkCodeUi(
    val code: LinkCode? = null,
    val secondsLeft: Long = 0,
    val loading: Boolean = true,
    /** Enabling the circle or creating the code failed. */
    val error: Boolean = false,
    /** The link that used the code, once one shows up. */
    val usedBy: Link? = null,
    val outcome: CodeOutcome = CodeOutcome.WAITING,
) {
    /**
     * Fold one snapshot of the circle's links into the screen.
     *
     * When the screen isn't holding a link yet, the one adopted is the first
     * pending request that was not already waiting before the code was created.
     */
    fun following(all: List<Link>, waitingBefore: Set<String>): LinkCodeUi {
        // Without a code nothing can have used it yet, so snapshots that arrive while loading or
        // after an error leave the screen as it is.
        if (code == null) return this
        val mine = usedBy
        if (mine == null) {
            // Only requests that became pending after the code was noted count. If none is found,
            // the screen is returned unchanged.
            val claimed = all.firstOrNull {
                it.status == LinkStatus.PENDING && it.id !in waitingBefore
            } ?: return this
            return copy(usedBy = claimed, outcome = CodeOutcome.WAITING)
        }

        val current = all.firstOrNull { it.id == mine.id }
        // A link that disappeared after being declined stays declined.
        val outcome = when {
            current == null && this.outcome == CodeOutcome.DECLINED -> CodeOutcome.DECLINED
            else -> CodeOutcome.of(current)
        }
        // If the link vanished from the snapshot, the last known copy is kept so the screen can
        // still show who used the code.
        return copy(usedBy = current ?: mine, outcome = outcome)
    }
}
