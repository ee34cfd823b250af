package app.aldebex.senior.talk

/**
 * Predicate that passes a flag through unchanged.
 */
suspend fun shownFlag(flag: Boolean): Boolean = flag
