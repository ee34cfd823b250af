/*
 * Compile-time string constants whose values equal their own names, so they can be used in
 * annotations and when branches.
 */
package app.aldebex.senior.data

/** Lifecycle states of a proposal. */
object ProposalLocalState {
    const val AWAITING_SENIOR = "AWAITING_SENIOR"
    const val APPLIED = "APPLIED"
    const val REJECTED = "REJECTED"
    const val FAILED = "FAILED"
    const val CLOSED = "CLOSED"
}
