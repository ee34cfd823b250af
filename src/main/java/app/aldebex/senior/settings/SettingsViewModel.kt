package app.aldebex.senior.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.model.AddressForm
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.Layout
import app.aldebex.model.Prefs
import app.aldebex.model.ThemeMode
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.core.TtsEngine
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.voice.VoiceHealth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * State and actions for the senior's settings screen: text size, theme, layout,
 * voice options, the address name and blueprint version history.
 */
class SettingsViewModel(private val c: AppContainer) : ViewModel() {
    /**
     * Started eagerly so blueprint.value is filled for chooseEngine; it holds DEFAULT_BLUEPRINT
     * until the repository first emits.
     */
    val blueprint: StateFlow<Blueprint> = c.config.blueprint
        .stateIn(viewModelScope, SharingStarted.Eagerly, ConfigRepository.DEFAULT_BLUEPRINT)

    /** Saved blueprint versions. */
    val history: StateFlow<List<Blueprint>> = c.config.history
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Whether server help is enabled in the device settings. */
    val serverHelp: StateFlow<Boolean> = c.settings.settings
        .map { it.serverHelp }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun serverHelp(on: Boolean) = viewModelScope.launch { c.settings.update { it.copy(serverHelp = on) } }

    /** The selected voice source; defaults to "auto". */
    val voiceSource: StateFlow<String> = c.settings.settings
        .map { it.voiceSource }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "auto")

    fun voiceSource(v: String) = viewModelScope.launch {
        c.settings.update { it.copy(voiceSource = v) }
        // A failed refresh is swallowed so it cannot cancel this coroutine; the new source is
        // already saved above either way.
        runCatching { c.refreshVoiceSources() }
    }

    /** Whether a distress call texts with the exact location line. */
    private val _sosSmsLocation = MutableStateFlow(c.mirror.sosSmsLocation())
    val sosSmsLocation: StateFlow<Boolean> = _sosSmsLocation

    /** Voice health, the current engine and whether speech is available. */
    val health: StateFlow<VoiceHealth> get() = c.voiceHealth
    val engine: StateFlow<TtsEngine?> get() = c.speaker.engine
    val voiceAvailable: StateFlow<Boolean> get() = c.speaker.available

    /** Engines the screen can speak with, for the chooser. */
    fun engines(): List<TtsEngine> = c.speaker.engines()

    fun chooseEngine(pkg: String) {
        c.speaker.chooseEngine(pkg)
        // Say a test line with the chosen engine.
        c.speech.say(c.app.getString(R.string.voice_engine_test, blueprint.value.addressAs.ifBlank { "سلام" }))
    }

    /**
     * Applies a blueprint op and the matching prefs change, authored by the senior. In the app's
     * scope, so the write finishes even when the screen closes at once.
     */
    private fun patch(op: BlueprintOp, prefs: (Prefs) -> Prefs) = c.appScope.launch {
        // Each op is sent as a one-op patch, tagged with SENIOR as author, with the prefs change
        // applied in the same call.
        c.config.applyChanges(
            listOf(ConfigChange.BlueprintPatchChange(listOf(op))),
            author = ConfigRepository.SENIOR,
            prefs = prefs,
        )
    }

    fun textScale(scale: Float) = patch(BlueprintOp.SetTypeScale(scale)) { it.copy(textScale = scale) }
    fun theme(theme: ThemeMode) = patch(BlueprintOp.SetTheme(theme)) { it.copy(theme = theme) }
    fun layout(layout: Layout) = patch(BlueprintOp.SetLayout(layout)) { it.copy(layout = layout) }

    /** The talking speed, spoken at once so the senior hears what this sounds like. */
    fun voiceRate(rate: Float) {
        patch(BlueprintOp.SetVoiceRate(rate)) { it.copy(voiceRate = rate) }
        // The rate is passed straight to the speaker because patch only launches the save, which
        // may not have finished yet.
        c.speaker.speak(c.app.getString(R.string.settings_voice_test), rate)
    }

    /** Sets voice-first mode. */
    fun voiceFirst(on: Boolean) = patch(BlueprintOp.SetVoiceFirst(on)) { it.copy(voiceFirst = on) }

    /** Sets auto-read. */
    fun autoRead(on: Boolean) = patch(BlueprintOp.SetAutoRead(on)) { it.copy(autoRead = on) }

    /** Records the volume boost in the blueprint; prefs stay unchanged. */
    fun volumeBoost(on: Boolean) = patch(BlueprintOp.SetVolumeBoost(on)) { it }

    /** How the senior is addressed, and in which form; blank names are ignored. */
    fun name(name: String, form: AddressForm) {
        // A blank name returns before any write, so the blueprint, prefs and settings all keep the
        // old name.
        if (name.isBlank()) return
        // The trimmed name goes to the blueprint and prefs here and to the device settings below,
        // as two separate writes.
        patch(BlueprintOp.SetAddress(name.trim(), form)) { it.copy(addressAs = name.trim(), addressForm = form) }
        c.appScope.launch { c.settings.update { it.copy(displayName = name.trim()) } }
    }

    /** Rolls the blueprint back to the given version. */
    fun rollbackTo(version: Int) = viewModelScope.launch { c.config.rollbackTo(version) }

    fun rollbackPrevious() = viewModelScope.launch { c.config.rollbackToPrevious() }

    fun sosSmsLocation(include: Boolean) {
        c.mirror.putSosSmsLocation(include)
        // This flow is read from the mirror only at construction, so it is set by hand after the
        // store is written.
        _sosSmsLocation.value = include
    }
}
