package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

/** メッセージ画面の目的地（contactId は省略可）。 */
@Serializable
data class MessageRoute(val contactId: String? = null)
