/*
 * Argument-free serializable route; as a data object it has one instance and a readable toString.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable data object HistoryRoute
