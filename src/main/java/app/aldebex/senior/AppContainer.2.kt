/*
 * Builds and holds the app's shared objects: a coroutine scope, clock, JSON setup, stores, network
 * clients, the database, repositories, and the voice, location, family and safety parts. Most are
 * `by lazy`, so each is built on first access and then reused. Dependencies run upward: tokenStore
 * and baseUrl feed httpClient, then api, remote and sync; database feeds outbox, config and doses,
 * which feed the alarm, alert, SOS and wellbeing objects. Overrides can replace the clock and the
 * voice input factory. A few volatile slots such as cloudReader, cloudTranscriber, agentRelay,
 * speakRelay and voiceGrammar can be set later and are read when used.
 */
package app.aldebex.senior

import android.app.Application
import androidx.core.os.UserManagerCompat
import app.aldebex.network.AldebexApi
import app.aldebex.network.MutableBaseUrlProvider
import app.aldebex.network.TokenStore
import app.aldebex.senior.assistant.AgentRelay
import app.aldebex.senior.core.AndroidSpeaker
import app.aldebex.senior.core.AndroidVoiceInput
import app.aldebex.senior.core.CaptionBus
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.Speaker
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DeviceProtectedStore
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.SeniorDatabase
import app.aldebex.senior.data.SettingsStore
import app.aldebex.senior.reminders.AlarmScheduler
import app.aldebex.senior.reminders.AlertEngine
import app.aldebex.senior.reminders.DoseRepository
import app.aldebex.senior.remote.SeniorRemote
import app.aldebex.senior.sos.SosController
import app.aldebex.senior.sync.HeartbeatSource
import app.aldebex.senior.sync.RealtimeSync
import app.aldebex.senior.sync.Registration
import app.aldebex.senior.sync.SyncEngine
import app.aldebex.senior.talk.TalkController
import app.aldebex.senior.voice.CallAnnouncer
import app.aldebex.senior.voice.EarconPlayer
import app.aldebex.senior.voice.FallbackVoiceInput
import app.aldebex.senior.voice.ManagedSpeaker
import app.aldebex.senior.voice.SourcePicker
import app.aldebex.senior.voice.VoiceCounters
import app.aldebex.senior.voice.VoiceFirst
import app.aldebex.senior.voice.VoiceHealth
import app.aldebex.senior.voice.VolumeFloor
import app.aldebex.senior.voice.VoskEngine
import app.aldebex.senior.voice.VoskModelStore
import app.aldebex.senior.voice.VoskVoiceInput
import app.aldebex.senior.wellbeing.Wellbeing
import io.ktor.client.HttpClient
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

/**
 * Tests or other callers can pass Overrides; fields they leave null fall back to the real
 * Android-backed objects below.
 */
class AppContainer(
    val app: Application,
    private val overrides: Overrides = Overrides(),
) {
    /**
     * Lock-free counter that starts at zero and can be incremented safely from any thread.
     */
    val backgroundFailures = AtomicInteger()
    /**
     * An overriding clock wins; otherwise the system clock in UTC is used.
     */
    val clock: Clock = overrides.clock ?: Clock.systemUTC()
    /**
     * SupervisorJob keeps a failing child from cancelling its siblings; managedSpeaker and
     * realtimeSync both launch work in this scope.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Fields the server sends that the models don't declare are skipped instead of failing
     * decoding.
     */
    val json: Json = Json { ignoreUnknownKeys = true }
    val mirror: DeviceProtectedStore = DeviceProtectedStore(app)
    /**
     * httpClient and managedSpeaker get the provider itself, but realtime copies baseUrl.baseUrl
     * once when it is built, so a later URL change doesn't reach an existing realtime client.
     */
    val baseUrl: MutableBaseUrlProvider = ApiConfig.baseUrlProvider()
    val appVersion: String = BuildConfig.VERSION_NAME

    val installedApps: app.aldebex.senior.core.InstalledApps by lazy {
        app.aldebex.senior.core.InstalledApps(app)
    }

    val media: app.aldebex.senior.core.MediaFiles by lazy {
        app.aldebex.senior.core.MediaFiles(app)
    }

    val setupHealth: app.aldebex.senior.permissions.SetupHealthChecker by lazy {
        app.aldebex.senior.permissions.SetupHealthChecker(app)
    }

    val ocr: app.aldebex.senior.reader.OcrEngine by lazy {
        app.aldebex.senior.reader.OcrEngine(app)
    }

    /** Server-side photo reader; null until one is set. */
    @Volatile var cloudReader: app.aldebex.senior.reader.CloudReader? = null

    /** Server-side transcription handed to the on-device recognizer; null until one is set. */
    @Volatile var cloudTranscriber: app.aldebex.senior.voice.CloudTranscriber? = null

    /**
     * Reads the text in [photo] on the server. Returns null when no cloud
     * reader is set or server help is switched off in the settings.
     */
    suspend fun readOnServer(photo: android.graphics.Bitmap): String? {
        // A missing reader returns before the settings are read, so SettingsStore isn't opened
        // just to say no.
        val reader = cloudReader ?: return null
        if (!settings.current().serverHelp) return null
        return reader.read(photo)
    }

    @Volatile var agentRelay: AgentRelay? = null

    /**
     * Builds a new input on every call. The override factory wins and then gets no grammar. The
     * transcriber is passed as a lambda, so the current cloudTranscriber is read later, but
     * voiceGrammar is copied in only at creation.
     */
    fun voiceInput(): app.aldebex.senior.core.VoiceInput = overrides.voice?.invoke()
        ?: FallbackVoiceInput(
            VoskVoiceInput(app, voskEngine, { cloudTranscriber }),
            AndroidVoiceInput(app),
        ).also { it.setGrammar(voiceGrammar) }

    val deviceStatus: app.aldebex.senior.core.DeviceStatus by lazy {
        app.aldebex.senior.core.DeviceStatus(app, config)
    }

    /**
     * Returns a new executor on each call; onSos is the hook the executor is given for an SOS.
     */
    fun actionExecutor(onSos: () -> Unit) =
        app.aldebex.senior.assistant.AndroidActionExecutor(app, config, installedApps, onSos)

    /**
     * False until the user first unlocks after a reboot; the lazy stores below that aren't
     * device-protected shouldn't be opened before then.
     */
    fun isUnlocked(): Boolean = UserManagerCompat.isUserUnlocked(app)

    val tokenStore: TokenStore by lazy { TokenStore(app) }

    val httpClient: HttpClient by lazy { buildHttpClient(json = json, tokenStore = tokenStore, baseUrlProvider = baseUrl) }

    val api: AldebexApi by lazy { KtorAldebexApi(httpClient, json) }

    val remote: SeniorRemote by lazy { SeniorRemote(api, json) }

    /**
     * The token lambda reads the store each time, so a refreshed token is used without rebuilding
     * the client.
     */
    val realtime: app.aldebex.network.RealtimeClient by lazy {
        app.aldebex.network.RealtimeClient(
            apiBaseUrl = baseUrl.baseUrl, tokenProvider = { tokenStore.current()?.accessToken },
        )
    }

    /**
     * Built on first use of outbox, config, doses or proposals, with a passphrase taken from
     * AppInfo.keyFor.
     */
    val database: SeniorDatabase by lazy { SeniorDatabase.create(app, passphrase = AppInfo.keyFor(app)) }

    val settings: SettingsStore by lazy { SettingsStore(app) }

    val outbox: Outbox by lazy { Outbox(database.outboxDao(), clock = clock) }

    val config: ConfigRepository by lazy {
        ConfigRepository(database.configDao(), settings = settings, clock = clock)
    }

    val doses: DoseRepository by lazy { DoseRepository(database, clock) }

    val alarmScheduler: AlarmScheduler by lazy {
        AlarmScheduler(
            doses = doses,
            config = config,
            alarms = AndroidDoseAlarms(app),
            clock = clock,
        )
    }

    val alertEngine: AlertEngine by lazy { AlertEngine(outbox, clock) }

    val speaker: Speaker by lazy { AndroidSpeaker(app, settings) }

    /** The phone's own text-to-speech voice. */
    val phoneSpeaker: AndroidSpeaker by lazy { AndroidSpeaker(app, settings) }

    /** Picks which voice speaks. */
    val speakPicker: SourcePicker by lazy {
        // The relay is passed as a lambda, so a relay set later through setSpeakRelay reaches the
        // picker that is already built.
        SourcePicker(settings, phoneSpeaker, speakRelay = { speakRelay })
    }

    /**
     * Volatile so a relay set on one thread is seen by readers on another.
     */
    @Volatile private var speakRelay: app.aldebex.senior.voice.SpeakRelay? = null

    fun getSpeakRelay(): app.aldebex.senior.voice.SpeakRelay? = speakRelay
    fun setSpeakRelay(relay: app.aldebex.senior.voice.SpeakRelay?) { speakRelay = relay }

    val managedSpeaker: ManagedSpeaker by lazy {
        ManagedSpeaker(app, settings, httpClient, baseUrl, appScope)
    }

    /** Keeps the phone's volume from staying too low to hear. */
    val volumeFloor: VolumeFloor by lazy { VolumeFloor(AudioStream()) }

    /** Turns speech up: boosts the speaker and lifts the phone's volume;
     *  a failure to lift the volume is ignored. */
    fun louder() {
        speaker.setBoost(true)
        // The boost is set first, so it stays on even when lifting the volume throws.
        runCatching { volumeFloor.louder() }
    }

    val voskStore: VoskModelStore by lazy { VoskModelStore(app) }

    val voskEngine: VoskEngine by lazy { VoskEngine(app, voskStore) }

    /** Words the voice recognizers are limited to. */
    @Volatile
    var voiceGrammar: List<String>? = null

    /**
     * VoiceFirst's failed and heard callbacks replace this value with a copy holding more or
     * cleared failures.
     */
    val voiceHealth = MutableStateFlow(VoiceHealth())

    val captions = CaptionBus()

    val voiceCounters: VoiceCounters by lazy { VoiceCounters(app) }

    val earcons: EarconPlayer by lazy { EarconPlayer(app) }

    val speech: app.aldebex.senior.voice.SpeechQueue by lazy { app.aldebex.senior.voice.SpeechQueue(speaker) }

    /**
     * No replay and one extra slot: tryEmit succeeds while the slot is free, and if collectors
     * haven't taken the last value, the new one is dropped.
     */
    val voiceNavigation = kotlinx.coroutines.flow.MutableSharedFlow<app.aldebex.engine.voice.VoiceScreen>(extraBufferCapacity = 1)

    /**
     * Voice work runs on the main thread; this scope is only created when voiceFirst is first
     * built.
     */
    private val voiceScope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.Main) }

    /**
     * The SOS callback touches sos only when it fires, so SosController isn't built just by
     * setting up voice.
     */
    val voiceFirst: VoiceFirst by lazy {
        VoiceFirst(
            scope = voiceScope,
            executor = actionExecutor(onSos = { sos.trigger() }),
            speaker = { speech.speak(it) },
            onCancelled = {
                voiceNavigation.tryEmit(app.aldebex.engine.voice.VoiceScreen.Cancel)
            },
            input = { voiceInput() },
            listeningStarted = { earcons.ready() },
            captioning = { partial ->
                captions.caption(partial, replying = false)
            },
            failed = { voiceHealth.value = voiceHealth.value.failedHeard() },
            heard = { voiceHealth.value = voiceHealth.value.clearedFailures() },
            counters = voiceCounters,
            managedSpeaker = managedSpeaker,
        )
    }

    val callAnnouncer: CallAnnouncer by lazy {
        CallAnnouncer(
            speaker = { speech.speak(it) },
            ring = { android.media.RingtoneManager.getRingtone(
                app, android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE))?.play() },
        )
    }

    val circle: app.aldebex.senior.circle.CircleRepository by lazy {
        app.aldebex.senior.circle.CircleRepository(api, tokenStore, config)
    }

    val location: app.aldebex.senior.location.LocationSource by lazy {
        app.aldebex.senior.location.LocationSource(app)
    }

    val zones: app.aldebex.senior.location.ZoneMonitor by lazy {
        app.aldebex.senior.location.ZoneMonitor(location, config)
    }

    val locationSharing: app.aldebex.senior.location.LocationSharing by lazy {
        app.aldebex.senior.location.LocationSharing(location)
    }

    val prompter: app.aldebex.senior.family.AndroidFamilyPrompter by lazy {
        app.aldebex.senior.family.AndroidFamilyPrompter(app)
    }

    val ringer: app.aldebex.senior.family.RingController by lazy {
        app.aldebex.senior.family.RingController(app)
    }

    val commands: app.aldebex.senior.family.CommandHandler by lazy {
        app.aldebex.senior.family.CommandHandler(ringer = ringer, settings = settings, locationSharing = locationSharing, prompter = prompter)
    }

    val proposals: app.aldebex.senior.family.ProposalProcessor by lazy {
        app.aldebex.senior.family.ProposalProcessor(
            database.proposalDao(), prompter, config)
    }

    /** Family messages, kept in the device-protected store. */
    val messages: app.aldebex.senior.family.MessagesRepository by lazy {
        app.aldebex.senior.family.MessagesRepository(
            mirror, json,
        )
    }

    val sos: SosController by lazy { SosController(app, location, outbox, clock) }

    val wellbeing: Wellbeing by lazy { Wellbeing(settings, outbox, clock) }

    val registration: Registration by lazy { Registration(api, tokenStore, settings) }

    val heartbeat: HeartbeatSource by lazy { HeartbeatSource(deviceStatus, clock) }

    /**
     * Sync reads queued items from outbox and applies server data through config, both sharing the
     * same clock.
     */
    val sync: SyncEngine by lazy { SyncEngine(remote, outbox, config, clock) }

    /**
     * Connects the realtime client to sync, using the app-wide scope.
     */
    val realtimeSync: RealtimeSync by lazy { RealtimeSync(realtime, sync, appScope) }

    val talk: TalkController by lazy { TalkController(app, speech) }

    /**
     * Empty, but it lets extension functions be declared on AppContainer.Companion.
     */
    companion object
}
