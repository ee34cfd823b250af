/*
 * A serializable singleton; as a data object its toString is its plain name.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object AlbumRoute
