/*
 * Adapts the injected Clock into a plain function that returns its current time on each call.
 */
package app.aldebex.senior

import app.aldebex.senior.core.Clock

internal class AiCloudClockNow(
    private val clock: Clock,
) : () -> Long {
    override fun invoke(): Long = clock.now()
}
