/*
 * Declares a serializable singleton with no fields, so encoding it carries no arguments.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object WhyRoute
