package app.aldebex.senior.data

import app.aldebex.model.Contact

/**
 * The senior device's view of a contact: the protocol [Contact] plus an
 * optional on-disk photo path.
 */
data class SeniorContact(
    val contact: Contact,
    val photoPath: String? = null,
)
