package app.aldebex.engine.blueprint

import app.aldebex.model.AddressForm
import app.aldebex.model.QuietHours
import kotlinx.serialization.Serializable

/** How much help the senior needs in one respect. */
@Serializable
enum class Need { NONE, SOME, HIGH }

/** How used to phones and apps the senior is. */
@Serializable
enum class DigitalExperience { NONE, BASIC, CONFIDENT }

/**
 * How the senior speaks: how hard they are to understand ([clarity]), how they like to be
 * addressed ([form]) and their [dialect], when one was named.
 */
@Serializable
data class SpeechProfile(
    val clarity: Need = Need.NONE,
    val form: AddressForm = AddressForm.SHOMA,
    val dialect: String? = null,
)

/** The senior's daily life, as far as the app's shape depends on it. */
@Serializable
data class Lifestyle(
    val livesAlone: Boolean = false,
    val takesMedication: Boolean = true,
    val interests: List<String> = emptyList(),
    val quietHours: QuietHours? = null,
)

/**
 * What the senior can do and where they need help, as calibrated at onboarding or guessed from a
 * setup pack's template. The [BlueprintEngine] composes the blueprint from it. [planning] is the
 * help needed to keep track of the day.
 */
@Serializable
data class AbilityProfile(
    val vision: Need = Need.NONE,
    val hearing: Need = Need.NONE,
    val motor: Need = Need.NONE,
    val cognition: Need = Need.NONE,
    val literacy: Need = Need.NONE,
    val planning: Need = Need.NONE,
    val speech: SpeechProfile = SpeechProfile(),
    val lifestyle: Lifestyle = Lifestyle(),
    val digital: DigitalExperience = DigitalExperience.BASIC,
) {
    companion object {
        /**
         * The profile a setup pack's [template] stands for: "low_vision", "hard_of_hearing",
         * "memory", "limited_mobility", "first_phone" or "independent". No template, or one not
         * known here, gives the default profile.
         */
        fun fromTemplate(template: String?): AbilityProfile = when (template?.trim()?.lowercase()) {
            "low_vision" -> AbilityProfile(vision = Need.HIGH)
            "hard_of_hearing" -> AbilityProfile(hearing = Need.HIGH)
            "memory" -> AbilityProfile(cognition = Need.SOME, planning = Need.HIGH)
            "limited_mobility" -> AbilityProfile(motor = Need.HIGH)
            "first_phone" -> AbilityProfile(digital = DigitalExperience.NONE)
            "independent" -> AbilityProfile(digital = DigitalExperience.CONFIDENT)
            else -> AbilityProfile()
        }
    }
}
