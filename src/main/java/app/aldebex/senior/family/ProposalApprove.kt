/*
 * Approves a proposal and sets result to the string resource matching whether it applied.
 */
package app.aldebex.senior.family

import androidx.compose.runtime.MutableState

import app.aldebex.senior.AppContainer
import app.aldebex.senior.R

internal suspend fun approveProposal(
    container: AppContainer,
    proposalId: String,
    result: MutableState<Int?>,
) {
    val applied = container.proposals.approve(proposalId)
    // A false from approve shows proposal_failed.
    result.value = if (applied) R.string.proposal_applied else R.string.proposal_failed
}
