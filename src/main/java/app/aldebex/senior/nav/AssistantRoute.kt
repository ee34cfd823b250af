/*
 * A serializable data object without properties, so all instances compare equal.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object AssistantRoute
