package app.aldebex.senior.data

/** Id and summary text of a proposal. */
data class ProposalSummary(
    val id: String,
    val summary: String,
)
