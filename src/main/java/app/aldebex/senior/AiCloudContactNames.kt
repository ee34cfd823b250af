/*
 * Returns the name of each configured contact, followed by that contact's aliases, flattened into
 * one list in contact order.
 */
package app.aldebex.senior

internal class AiCloudContactNames(
    private val container: AppContainer,
) : suspend () -> List<String> {
    override suspend fun invoke(): List<String> =
        container.config.contactsNow().flatMap { sc ->
            listOf(sc.contact.name) + sc.contact.aliases
        }
}
