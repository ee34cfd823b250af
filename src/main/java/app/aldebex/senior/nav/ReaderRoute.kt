/*
 * Serializable navigation destination with no arguments; being a data object, it has a single
 * instance.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object ReaderRoute
