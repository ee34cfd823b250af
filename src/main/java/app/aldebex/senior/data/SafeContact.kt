package app.aldebex.senior.data

import kotlinx.serialization.Serializable

/**
 * A safe contact: a name and phone number, with an optional relation and a
 * flag marking it as an emergency contact.
 */
@Serializable
data class SafeContact(
    val name: String,
    val relation: String? = null,
    val phone: String,
    val emergency: Boolean = false,
)
