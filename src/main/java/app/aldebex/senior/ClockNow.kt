/*
 * Adapts a Clock into a plain function that returns its current time.
 */
package app.aldebex.senior

import app.aldebex.senior.core.Clock

private class ClockNow(private val clock: Clock) : () -> Long {
  override fun invoke(): Long = clock.now()
}
