package app.aldebex.senior.onboarding

import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.Lifestyle
import app.aldebex.engine.blueprint.Need
import app.aldebex.engine.blueprint.SpeechProfile
import app.aldebex.model.ThemeMode

/**
 * Turns the calibration answers into an [AbilityProfile]. A question that
 * wasn't answered (its choice is null) leaves that part of the profile alone.
 */
object Calibration {

    /** How many taps the live contact test collects. */
    const val TARGETS = 5

    /** "Vision" question: 0 → `NONE`, 1 → `SOME`, any other answer → `HIGH`. */
    fun vision(choice: Int?): Need? = when (choice) {
        null -> null
        0 -> Need.NONE
        1 -> Need.SOME
        else -> Need.HIGH
    }

    /** "Theme" question: 2 selects the warm theme. Other answers do not change it. */
    fun theme(choice: Int?): ThemeMode? = if (choice == 2) ThemeMode.WARM else null

    /**
     * Grades the live contact test. A clean run — no misses, fewer than two
     * off-centre hits and a mean hit time of at most 2.5 s — is `NONE`; three
     * or more misses is `HIGH`; anything else is `SOME`.
     */
    fun motor(samples: List<TouchSample>): Need? {
        // No taps gives null, so profile() keeps base.motor.
        if (samples.isEmpty()) return null
        val misses = samples.count { !it.hit }
        val landed = samples.filter { it.hit }
        // average() of no values is NaN, which toLong() turns into 0 and so would read as instant.
        // With no hits, the misses already decide the grade.
        val meanMillis = if (landed.isEmpty()) Long.MAX_VALUE
        else landed.map { it.millis }.average().toLong()
        // A ratio of exactly 0.75 still counts as centred.
        val offCentre = landed.count { it.distanceRatio > 0.75f }
        return when {
            // Checked first, so three misses grade HIGH even when a SOME condition also holds.
            // E.g. 5 taps, 1 miss, hits averaging 2100 ms: SOME.
            misses >= 3 -> Need.HIGH
            misses >= 1 || offCentre >= 2 || meanMillis > 2500 -> Need.SOME
            else -> Need.NONE
        }
    }

    /**
     * Speech practice: a recognised phrase is `NONE`; a failed attempt becomes
     * `SOME`; anything else is `NONE`.
     */
    fun speech(heard: String?, failed: Boolean): Need = when {
        // A recognised phrase wins even when failed is also set.
        heard != null -> Need.NONE
        failed -> Need.SOME
        else -> Need.NONE
    }

    /** Cognition, derived from the home question. */
    fun cognition(homeChoice: Int?): Need? = when (homeChoice) {
        // Only these three answers rate cognition; any other keeps base.cognition.
        2 -> Need.HIGH
        4 -> Need.SOME
        6 -> Need.NONE
        else -> null
    }

    /**
     * Folds every collected draft field into a profile, leaving the untouched
     * parts of [base] as they were.
     */
    fun profile(draft: OnboardingDraft, base: AbilityProfile = AbilityProfile()): AbilityProfile =
        AbilityProfile(
            vision = vision(draft.seeChoice) ?: base.vision,
            hearing = draft.hearing ?: base.hearing,
            motor = motor(draft.touches) ?: base.motor,
            cognition = cognition(draft.homeChoice) ?: base.cognition,
            literacy = draft.literacy ?: base.literacy,
            speech = SpeechProfile(
                // Without any speech attempt, keep the prior rating.
                clarity = if (draft.speechHeard != null || draft.speechFailed) {
                    // The guard keeps speech()'s fallback NONE from replacing a prior rating.
                    speech(draft.speechHeard, draft.speechFailed)
                } else {
                    base.speech.clarity
                },
                form = draft.form,
                dialect = base.speech.dialect,
            ),
            lifestyle = Lifestyle(
                livesAlone = base.lifestyle.livesAlone,
                takesMedication = draft.takesMeds ?: base.lifestyle.takesMedication,
                interests = base.lifestyle.interests,
                quietHours = base.lifestyle.quietHours,
            ),
            digital = draft.digital ?: base.digital,
        )
}
