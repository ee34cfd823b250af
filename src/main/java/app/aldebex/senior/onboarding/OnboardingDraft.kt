package app.aldebex.senior.onboarding

import app.aldebex.engine.blueprint.DigitalExperience
import app.aldebex.engine.blueprint.Need
import app.aldebex.model.AddressForm
import app.aldebex.model.Contact
import kotlinx.serialization.Serializable

/**
 * The user's answers gathered through onboarding, kept in a serializable form.
 */
@Serializable
data class OnboardingDraft(
    val step: Int = 0,
    /** The name they gave. */
    val name: String = "",
    /** The address form they picked. */
    val form: AddressForm = AddressForm.SHOMA,
    /** The seeing answer; null means not yet answered. */
    val seeChoice: Int? = null,
    /** The literacy need; null until answered. */
    val literacy: Need? = null,
    /** The reading-pace answer; null means not yet set. */
    val rateChoice: Float? = null,
    /** The hearing need; null until answered. */
    val hearing: Need? = null,
    /** Touch samples gathered so far. */
    val touches: List<TouchSample> = emptyList(),
    /** Whether the touch step was skipped rather than practiced. */
    val touchSkipped: Boolean = false,
    /** What speech capture heard at the spoken-sentence step; null if nothing was heard. */
    val speechHeard: String? = null,
    /** Whether speech capture was tried and errored. */
    val speechFailed: Boolean = false,
    /** True if they skipped the spoken-sentence step rather than trying it. */
    val speechUntested: Boolean = false,
    val digital: DigitalExperience? = null,
    /** The home-obstacles answer; null means not yet answered. */
    val homeChoice: Int? = null,
    val takesMeds: Boolean? = null,
    val contacts: List<Contact> = emptyList(),
    val talkChoice: Boolean? = null,
    val practiceHeard: String? = null,
    /** The last phrase listening heard; null until something was heard. */
    val lastHeard: String? = null,
    /** Whether the last listening heard nothing it could understand. */
    val misheard: Boolean = false,
    /** Set when listening can't work here, so the talk tip is left out and touch is suggested. */
    val talkTipOff: Boolean = false,
)
