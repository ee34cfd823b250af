/*
 * A stateless serializable object; encoding it stores only which type was used.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object AppsRoute
