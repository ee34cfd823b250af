/*
 * Serializable navigation destination that carries the id of the proposal it opens.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data class ProposalRoute(val proposalId: String)
