/*
 * Reads the address form from the current blueprint and fetches the blueprint again on every
 * invocation.
 */
package app.aldebex.senior

import app.aldebex.model.AddressForm

internal class CallAnnouncerAddressLookup(
    private val container: AppContainer,
) : suspend () -> AddressForm? {
    override suspend fun invoke(): AddressForm = container.config.currentBlueprint().addressForm
}
