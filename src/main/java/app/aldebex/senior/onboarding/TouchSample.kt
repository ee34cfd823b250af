/*
 * Serializable record of one tap: whether it hit, its relative distance and its elapsed time.
 */
package app.aldebex.senior.onboarding

import kotlinx.serialization.Serializable

@Serializable
data class TouchSample(
    val hit: Boolean,
    val distanceRatio: Float,
    val millis: Long,
)
