package app.aldebex.senior.core

import app.aldebex.designsystem.edition.Edition
import app.aldebex.designsystem.edition.Editions
import app.aldebex.senior.BuildConfig

/** The edition this install runs as, looked up by id. */
object AppEdition {
    /**
     * Evaluated once, when AppEdition is first accessed.
     */
    val current: Edition? = Editions.byId(BuildConfig.EDITION)
}
