/*
 * Serializable, argument-free navigation destination; the data object gives it one shared
 * instance.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable
data object TodayRoute
