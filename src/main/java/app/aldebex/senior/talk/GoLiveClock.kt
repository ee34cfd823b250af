/*
 * Exposes the receiving Clock's now as a bound function, so each invocation reads the current
 * value.
 */
package app.aldebex.senior.talk

import app.aldebex.senior.core.Clock

fun Clock.nowSource(): () -> Long = this::now
