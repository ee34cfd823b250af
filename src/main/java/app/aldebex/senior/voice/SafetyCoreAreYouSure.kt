package app.aldebex.senior.voice

import app.aldebex.engine.safety.Prompts
import app.aldebex.model.AddressForm

/**
 * Thin adapter over the "Are you sure?" prompt that lives in `engine/`.
 */
internal object SafetyCoreAreYouSure {
    /**
     * Delegates entirely to Prompts.areYouSure, so wording changes belong there.
     */
    fun of(form: AddressForm): String = Prompts.areYouSure(form)
}
