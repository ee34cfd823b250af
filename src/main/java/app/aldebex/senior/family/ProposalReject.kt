/*
 * Rejects the proposal, then sets result to the rejected message.
 */
package app.aldebex.senior.family

import androidx.compose.runtime.MutableState

import app.aldebex.senior.AppContainer
import app.aldebex.senior.R

internal suspend fun rejectProposal(
    container: AppContainer,
    proposalId: String,
    result: MutableState<Int?>,
) {
    container.proposals.reject(proposalId)
    // Set whenever reject returns without throwing.
    result.value = R.string.proposal_rejected
}
