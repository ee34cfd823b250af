package app.aldebex.senior.onboarding

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.designsystem.edition.Edition
import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.engine.blueprint.Need
import app.aldebex.engine.text.PersianTime
import app.aldebex.engine.voice.Intent
import app.aldebex.engine.voice.IntentParser
import app.aldebex.engine.voice.ParseContext
import app.aldebex.engine.wave.PersonaWave
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.Contact
import app.aldebex.model.Prefs
import app.aldebex.model.aldebexJson
import app.aldebex.senior.AppContainer
import app.aldebex.senior.core.AppEdition
import app.aldebex.senior.core.Ids
import app.aldebex.senior.core.Telephony
import app.aldebex.senior.core.VoiceError
import app.aldebex.senior.core.VoiceInput
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the onboarding draft. Every answer is mapped to data (the draft), the
 * draft is serialized into the [SavedStateHandle] after each change (so a
 * rotation or process death loses nothing and the user never re-answers), and
 * nothing is committed before [finish].
 *
 * The one write to storage is [finish]: config is initialized once, contacts
 * saved once, `onboardingDone` set once.
 */
class OnboardingViewModel(
    private val c: AppContainer,
    private val saved: SavedStateHandle,
    private val edition: Edition? = AppEdition.current,
) : ViewModel() {
    private val json = aldebexJson

    private val _draft = MutableStateFlow(restore())
    val draft: StateFlow<OnboardingDraft> = _draft.asStateFlow()

    /** Already onboarded → this run is an edit. */
    private val _rerun = MutableStateFlow(false)
    val rerun: StateFlow<Boolean> = _rerun

    /** Non-null only at first open of a device prepared with a setup pack: the giver's name. */
    private val _giftFrom = MutableStateFlow<String?>(null)
    val giftFrom: StateFlow<String?> = _giftFrom

    /** True while the mic is live. */
    private val _listening = MutableStateFlow(false)
    val listening: StateFlow<Boolean> = _listening

    /** The existing profile/prefs, read on onboarding entry so fields the user never reviewed
     *  are kept rather than overwritten. */
    private var base: AbilityProfile = AbilityProfile()
    private var basePrefs: Prefs = Prefs()

    private val voice: VoiceInput = c.voiceInput()

    companion object {
        const val KEY = "onboarding_draft"
        const val STEPS = 7
        const val LAST_STEP = 8
        const val MAX_CONTACTS = 5
        /** Talk-first is the default unless the user chose otherwise before. */
        const val DEFAULT_TALK = true
    }

    init {
        // Load the saved prefs first, then prefill — so a partial skip can't blank the user's
        // real settings.
        viewModelScope.launch {
            val cur = c.settings.current()
            _rerun.value = cur.onboardingDone // settings "change basics" re-enters edit mode; first open stays progression
            base = cur.abilityProfile ?: AbilityProfile()
            basePrefs = c.config.snapshot().prefs
            val author = c.config.currentBlueprint().author
            if (!cur.onboardingDone && author.kind == BlueprintAuthorKind.SETUP_PACK)
                // An absent author name still becomes "", so a non-null value alone marks a
                // setup-pack device.
                _giftFrom.value = author.name.orEmpty()
            // restore() has already loaded this draft, and prefilling here would overwrite answers
            // given before recreation.
            if (saved.get<String>(KEY) != null) return@launch // don't clobber a live draft after recreate
            val bp = c.config.currentBlueprint()
            val savedName = basePrefs.addressAs.ifBlank { bp.addressAs } // the blueprint's name when no name is saved
            // Name fallback order: saved prefs name, then the blueprint's name, then the edition's
            // address, but only when both are blank.
            val preName = if (edition != null && savedName.isBlank()) edition.seniorAddress else savedName
            update { it.copy(
                name = preName,
                form = basePrefs.addressForm,
                // Default to talk-first; only stay grid-led if the user previously chose it.
                talkChoice = basePrefs.voiceFirst ?: DEFAULT_TALK,
            ) }
        }
    }

    /** Whether this device has a working voice, so voice-leaning prompts only appear when
     *  they'd actually help. */
    val ttsAvailable: StateFlow<Boolean>
        get() = c.speaker.available

    /**
     * A missing or undecodable snapshot yields a fresh draft rather than a crash.
     */
    private fun restore(): OnboardingDraft = saved.get<String>(KEY)
        ?.let { runCatching { json.decodeFromString(OnboardingDraft.serializer(), it) }.getOrNull() }
        ?: OnboardingDraft()

    /** Apply a change and snapshot the draft. Every answer flows through here. */
    fun update(transform: (OnboardingDraft) -> OnboardingDraft) {
        _draft.update(transform)
        // Snapshots the value after the transform, so the saved draft always matches the flow.
        saved[KEY] = json.encodeToString(OnboardingDraft.serializer(), _draft.value)
    }

    /**
     * Step stays within 0..LAST_STEP, so repeated taps at either end are no-ops.
     */
    fun next() = update { it.copy(step = (it.step + 1).coerceAtMost(LAST_STEP)) }
    fun back() = update { it.copy(step = (it.step - 1).coerceAtLeast(0)) }

    fun speak(text: String, rate: Float = 0.9f) = c.speaker.speak(text, rate)

    /** Add a contact to the draft, up to [MAX_CONTACTS]. The first contact becomes the
     *  emergency contact. */
    fun addContact(name: String, phone: String, relation: String?) {
        // Normalize first so both the digit count and what we store use the clean phone.
        val clean = Telephony.normalize(phone)
        // Rejected silently: a blank name, or fewer than 3 digits after normalizing.
        if (name.isBlank() || clean.count { it.isDigit() } < 3) return
        update { d ->
            if (d.contacts.size >= MAX_CONTACTS) return@update d
            d.copy(
                contacts = d.contacts + Contact(
                    id = Ids.new(),
                    name = name.trim(),
                    relation = relation?.trim()?.ifBlank { null },
                    phones = listOf(clean),
                    order = d.contacts.size,
                    isEmergency = d.contacts.isEmpty(),
                ),
            )
        }
    }

    fun removeContact(id: String) = update { d ->
        var left = d.contacts.filterNot { it.id == id }
        // Keep exactly one emergency; promote the new head if we just deleted the primary.
        if (left.none { it.isEmergency } && left.isNotEmpty()) {
            left = listOf(left.first().copy(isEmergency = true)) + left.drop(1)
        }
        d.copy(contacts = left)
    }

    /** Listen for one free-text phrase and hand the transcript to [onHeard]
     *  (null if nothing was understood or listening isn't possible). */
    fun listen(onHeard: (String?) -> Unit) {
        if (!voice.hasPermission() || !voice.isAvailable()) {
            // onHeard(null) is called synchronously here, before any listener exists.
            update { it.copy(talkTipOff = true) } // can't listen → suggest tapping from the start
            onHeard(null)
            return
        }
        _listening.value = true
        voice.start(object : VoiceInput.Listener {
            override fun onResult(text: String) {
                _listening.value = false
                update { it.copy(lastHeard = text, misheard = false) }
                onHeard(text)
            }
            override fun onError(error: VoiceError) {
                // No engine, mic permission or connectivity means listening can't work at all;
                // any other error just means the phrase wasn't understood.
                val cantListen = error == VoiceError.UNAVAILABLE ||
                    error == VoiceError.NO_PERMISSION ||
                    error == VoiceError.NETWORK
                _listening.value = false
                // misheard and talkTipOff are set as opposites, so one error never sets both.
                update { it.copy(misheard = !cantListen, talkTipOff = cantListen) }
                onHeard(null)
            }
        })
    }

    /** Builds the draft's ability profile from the answers. */
    fun profile(): AbilityProfile = Calibration.profile(_draft.value, base)

    /** Builds the draft's prefs from the answers — merged onto the EXISTING prefs so fields not
     *  set here are preserved, not nulled. */
    fun prefs(): Prefs {
        val d = _draft.value
        return basePrefs.copy(
            addressAs = d.name.trim(),
            addressForm = d.form,
            textScale = if (d.seeChoice != null) null else basePrefs.textScale,
            theme = if (d.seeChoice != null) Calibration.theme(d.seeChoice) else basePrefs.theme, // see answer sets theme
            voiceRate = d.rateChoice ?: basePrefs.voiceRate,
            voiceFirst = d.talkChoice ?: basePrefs.voiceFirst,
        )
    }

    /** Lets the user try talking once: a time question is answered with the time, anything
     *  else gets a short spoken acknowledgement. Nothing here touches the config. */
    fun practice() {
        // Unlike listen, this returns without touching the draft or speaking.
        if (!voice.hasPermission() || !voice.isAvailable()) return
        _listening.value = true
        voice.start(object : VoiceInput.Listener {
            override fun onResult(text: String) {
                _listening.value = false
                update { it.copy(practiceHeard = text) }
                val parsed = IntentParser.parse(
                    text, ParseContext(c.clock.localNow(), zone = c.clock.zone()),
                )
                val reply = when (parsed.intent) {
                    Intent.TIME -> {
                        val t = c.clock.localNow().toLocalTime()
                        "ساعت ${PersianTime.spokenTime(t)} است."
                    }
                    Intent.UNKNOWN -> "متوجه نشدم. دوباره امتحان کنید."
                    else -> "شنیدم."
                }
                speak(reply)
            }
            override fun onError(error: VoiceError) {
                _listening.value = false
                // Only a no-match gets a spoken retry prompt. Other errors just end listening.
                if (error == VoiceError.NO_MATCH)
                    speak("نشنیدم. دوباره امتحان کنید.")
            }
        })
    }

    /** Tile capacity of the layout the current answers lead to, without planning. */
    fun maxTiles(): Int =
        BlueprintEngine.layoutFor(profile().copy(planning = Need.NONE)).value.capacity

    /** The blueprint the current answers compose into, without saving anything. */
    fun preview(now: Long = c.clock.now()): Blueprint =
        BlueprintEngine.compose(profile(), prefs(), now = now)

    /** The single config write. Everything collected is committed here, once. */
    fun finish(onDone: () -> Unit) {
        viewModelScope.launch {
            val profile = profile()
            val prefs = prefs()
            // Combine with anything already in storage — onboarding adds to existing contacts,
            // never erases them.
            val existing = c.config.contactsNow().map { it.contact }
            val added = _draft.value.contacts.map { contact ->
                val emergency = contact.isEmergency && existing.none { it.isEmergency }
                // Draft orders run from 0, so they are shifted past the stored ones. With 3 stored
                // contacts, draft orders 0 and 1 become 3 and 4.
                contact.copy(order = existing.size + contact.order, isEmergency = emergency)
            }
            // Drop exact duplicates (same phone AND name — merge, not duplicate).
            val contacts = (existing + added).distinctBy { Telephony.normalize(it.phones.firstOrNull().orEmpty()) + it.name }
            // Stamp the persona seeded from the chosen name.
            val blueprint = BlueprintEngine
                .compose(profile, prefs, now = c.clock.now())
                .copy(
                    waveSeed = PersonaWave.seedFor(prefs.addressAs),
                )
            // The safety floor applies to answer-driven composition too.
            c.config.initialize(BlueprintEngine.enforceSafetyFloor(blueprint), prefs, contacts)
            // This runs only after initialize returns. If initialize throws, onboardingDone stays
            // false and the saved draft is kept for another try.
            c.settings.update {
                it.copy(
                    onboardingDone = true,
                    abilityProfile = profile,
                    displayName = prefs.addressAs.ifBlank { it.displayName },
                )
            }
            // Removed only after a successful commit, so a recreate after finish starts from a
            // fresh draft.
            saved.remove<String>(KEY) // the draft has done its job
            onDone()
        }
    }

    override fun onCleared() {
        // Stops any live listening when the ViewModel is cleared.
        voice.cancel()
    }
}
