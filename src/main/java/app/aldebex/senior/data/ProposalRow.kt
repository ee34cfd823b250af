package app.aldebex.senior.data

/** Proposal row holding its JSON and local state. */
data class ProposalRow(
    val id: String,
    val json: String,
    val localState: String,
    val receivedAt: Long,
    val decidedAt: Long? = null,
    val reason: String? = null,
    val summary: String? = null,
)
