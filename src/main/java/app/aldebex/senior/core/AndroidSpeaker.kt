package app.aldebex.senior.core

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * [Speaker] over the phone's own TextToSpeech engine, speaking Persian.
 *
 * The engine is the one the senior chose in settings (kept across restarts), else the system
 * default. When that default has no Persian voice, the other installed engines are tried and the
 * first with Persian is used. [available] is true only while the engine in use speaks Persian.
 */
class AndroidSpeaker(context: Context) : Speaker {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _available = MutableStateFlow(false)
    override val available: StateFlow<Boolean> = _available.asStateFlow()

    private val _engine = MutableStateFlow<TtsEngine?>(null)
    override val engine: StateFlow<TtsEngine?> = _engine.asStateFlow()

    /** The engine instance in use; replaced whole when another engine is opened. */
    @Volatile
    private var tts: TextToSpeech? = null

    /** Counts opens, so a late init callback of a replaced instance is ignored. */
    private var generation = 0

    /** Set when the last open failed to bind, so the next warm-up tries again. */
    @Volatile
    private var failed = false

    /** Whether each engine package has a Persian voice, as found by binding it. */
    private val persianByEngine = ConcurrentHashMap<String, Boolean>()

    /** onDone callbacks of utterances still being spoken, by utterance id. */
    private val pending = ConcurrentHashMap<String, () -> Unit>()
    private val utteranceIds = AtomicInteger()

    @Volatile
    private var boost = false
    private var enhancer: LoudnessEnhancer? = null

    /** One audio session for every utterance, so the loudness boost can attach to it. */
    private val sessionId: Int by lazy {
        app.getSystemService(AudioManager::class.java)?.generateAudioSessionId() ?: AudioManager.ERROR
    }

    /** Binds the engine if it is not bound yet or the last bind failed; otherwise does nothing. */
    fun warmUp() {
        main.post {
            if (tts == null || failed) {
                val chosen = chosenEngine()
                open(chosen, explicit = chosen != null)
            }
        }
    }

    /**
     * Called when packages change: what each engine offers is read again and the engine is opened
     * anew. A chosen engine that is no longer installed is forgotten.
     */
    fun recheck() {
        main.post {
            persianByEngine.clear()
            val installed = tts?.engines?.map { it.name }
            var chosen = chosenEngine()
            if (chosen != null && installed != null && chosen !in installed) {
                prefs.edit().remove(K_ENGINE).apply()
                chosen = null
            }
            open(chosen, explicit = chosen != null)
        }
    }

    override fun speak(text: String, rate: Float, onDone: (() -> Unit)?) {
        val t = tts
        if (t == null || !_available.value) {
            // Nothing can be said; the line is over at once.
            onDone?.let(::finish)
            return
        }
        val id = "line-${utteranceIds.incrementAndGet()}"
        if (onDone != null) pending[id] = onDone
        val params = Bundle()
        if (boost && sessionId != AudioManager.ERROR) params.putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, sessionId)
        val result = runCatching {
            t.setSpeechRate(rate)
            t.speak(text, TextToSpeech.QUEUE_FLUSH, params, id)
        }.getOrDefault(TextToSpeech.ERROR)
        if (result != TextToSpeech.SUCCESS) pending.remove(id)?.let(::finish)
    }

    /** Stops speech; a stopped utterance did not finish, so its onDone is dropped. */
    override fun stop() {
        pending.clear()
        runCatching { tts?.stop() }
    }

    /** About +8 dB through a LoudnessEnhancer on the speech audio session. */
    override fun setBoost(on: Boolean) {
        boost = on
        main.post {
            if (on && enhancer == null && sessionId != AudioManager.ERROR) {
                enhancer = runCatching {
                    LoudnessEnhancer(sessionId).apply { setTargetGain(BOOST_GAIN_MB); setEnabled(true) }
                }.getOrNull()
            } else if (!on) {
                enhancer?.let { runCatching { it.release() } }
                enhancer = null
            }
        }
    }

    /** The installed engines; [TtsEngine.persian] is false for one not yet found to speak Persian. */
    override fun engines(): List<TtsEngine> =
        runCatching { tts?.engines.orEmpty() }.getOrDefault(emptyList()).map {
            TtsEngine(it.name, it.label, persianByEngine[it.name] == true)
        }

    /** Opens [packageName] and keeps it as the senior's choice, even without a Persian voice. */
    override fun chooseEngine(packageName: String) {
        prefs.edit().putString(K_ENGINE, packageName).apply()
        main.post { open(packageName, explicit = true) }
    }

    /** Runs an utterance's onDone on the main thread. */
    private fun finish(onDone: () -> Unit) {
        main.post { onDone() }
    }

    private fun chosenEngine(): String? = prefs.getString(K_ENGINE, null)

    /**
     * Opens [pkg] (null: the system default) in place of the current instance. Runs on the main
     * thread. When it is not [explicit] and has no Persian voice, another engine with Persian is
     * opened instead, if one is found.
     */
    private fun open(pkg: String?, explicit: Boolean) {
        val gen = ++generation
        _available.value = false
        failed = false
        // Utterances of the old instance end with it; their onDone never comes.
        pending.clear()
        tts?.let { old -> runCatching { old.shutdown() } }
        tts = bind(pkg) { t, ok ->
            if (gen != generation) return@bind
            if (!ok) {
                failed = true
                _engine.value = null
                return@bind
            }
            val installed = runCatching { t.engines }.getOrDefault(emptyList())
            // With no package given the platform binds its default engine, or the first installed
            // one when the default is gone.
            val name = pkg ?: t.defaultEngine?.takeIf { d -> installed.any { it.name == d } }
                ?: installed.firstOrNull()?.name
            val persian = t.speaksPersian()
            name?.let { persianByEngine[it] = persian }
            _engine.value = name?.let { n -> TtsEngine(n, installed.firstOrNull { it.name == n }?.label ?: n, persian) }
            t.setOnUtteranceProgressListener(progress)
            _available.value = persian
            // The rest are bound one by one, so the chooser can tell which ones speak Persian.
            val names = installed.map { it.name }
            probe(names.filter { !persianByEngine.containsKey(it) }) {
                if (!persian && !explicit && gen == generation) {
                    names.firstOrNull { persianByEngine[it] == true }?.let { open(it, explicit = false) }
                }
            }
        }
    }

    /** Binds each engine in [names] in turn to learn whether it speaks Persian, then runs [then]. */
    private fun probe(names: List<String>, then: () -> Unit) {
        val name = names.firstOrNull() ?: return then()
        bind(name) { t, ok ->
            persianByEngine[name] = ok && t.speaksPersian()
            runCatching { t.shutdown() }
            probe(names.drop(1), then)
        }
    }

    /**
     * Creates an instance of [pkg]; [onInit] runs on the main thread with the instance and whether
     * it bound.
     */
    private fun bind(pkg: String?, onInit: (TextToSpeech, Boolean) -> Unit): TextToSpeech {
        lateinit var created: TextToSpeech
        // The platform may report init from inside the constructor, so the callback is posted.
        created = TextToSpeech(app, { status ->
            main.post { onInit(created, status == TextToSpeech.SUCCESS) }
        }, pkg)
        return created
    }

    /** Selects Persian on [this] engine; false when it has no Persian voice or its data. */
    private fun TextToSpeech.speaksPersian(): Boolean =
        runCatching { setLanguage(PERSIAN) >= TextToSpeech.LANG_AVAILABLE }.getOrDefault(false)

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit

        override fun onDone(utteranceId: String?) {
            utteranceId?.let(pending::remove)?.let(::finish)
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            utteranceId?.let(pending::remove)?.let(::finish)
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            utteranceId?.let(pending::remove)?.let(::finish)
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            utteranceId?.let(pending::remove)
        }
    }

    private companion object {
        val PERSIAN: Locale = Locale("fa", "IR")
        const val PREFS = "aldebex_speaker"
        const val K_ENGINE = "engine"
        const val BOOST_GAIN_MB = 800
    }
}
