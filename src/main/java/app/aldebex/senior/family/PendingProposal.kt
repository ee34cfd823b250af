package app.aldebex.senior.family

import app.aldebex.model.Proposal

/** A proposal with its summary and the lines the card shows. */
data class PendingProposal(
    val proposal: Proposal,
    val summary: String,
    val lines: List<ProposalLine>,
)
