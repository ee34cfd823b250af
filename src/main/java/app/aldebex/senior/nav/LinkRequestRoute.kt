/*
 * Serializable route value whose single required argument is a link identifier string.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable data class LinkRequestRoute(val linkId: String)
