/*
 * Resolves a phone number to a contact name by matching it against every configured contact. The
 * result is null when findByPhone returns no contact.
 */
package app.aldebex.senior

import app.aldebex.engine.voice.ContactResolver

internal class CallAnnouncerNameLookup(
    private val container: AppContainer,
) : suspend (String) -> String? {
    override suspend fun invoke(number: String): String? =
        ContactResolver.findByPhone(
            number,
            container.config.contactsNow().map { it.contact },
        )?.name
}
