/*
 * Declares a serializable value carrying one message id, with equality decided by that id alone.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data class MessageViewRoute(val messageId: String)
