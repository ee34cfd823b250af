package app.aldebex.senior.talk

/**
 * Feeds recorded samples to the spotter.
 */
internal fun HangupSpotter.acceptSamples(): (ShortArray) -> Unit = this::accept
