/*
 * Adapts a Clock to a plain () -> Long, reading now() on each call.
 */
package app.aldebex.senior

import app.aldebex.senior.core.Clock

internal class ClockNowReference(
    private val clock: Clock,
) : () -> Long {
    override fun invoke(): Long = clock.now()
}
