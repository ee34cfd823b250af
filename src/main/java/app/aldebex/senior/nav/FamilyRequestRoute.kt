/*
 * Serializable route value whose single argument is a command identifier string.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable data class FamilyRequestRoute(val commandId: String)
