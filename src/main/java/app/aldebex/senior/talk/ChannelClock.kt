/*
 * Turns a Clock into a Long supplier bound to its now, read afresh on each call.
 */
package app.aldebex.senior.talk

import app.aldebex.senior.core.Clock

fun Clock.channelNow(): () -> Long = this::now
