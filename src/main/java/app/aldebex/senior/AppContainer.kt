package app.aldebex.senior

import android.app.Application
import android.media.AudioManager
import android.os.Build
import app.aldebex.engine.voice.VoiceGrammar
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.aldebexJson
import app.aldebex.network.AldebexApi
import app.aldebex.network.AldebexHttp
import app.aldebex.network.DataStoreTokenStore
import app.aldebex.network.MutableBaseUrlProvider
import app.aldebex.network.RealtimeClient
import app.aldebex.network.TokenStore
import app.aldebex.senior.assistant.AgentRelay
import app.aldebex.senior.circle.CircleRepository
import app.aldebex.senior.circle.LinkRequestNotifier
import app.aldebex.senior.core.AndroidSpeaker
import app.aldebex.senior.core.CaptionBus
import app.aldebex.senior.core.DeviceStatus
import app.aldebex.senior.core.InstalledApps
import app.aldebex.senior.core.MediaFiles
import app.aldebex.senior.core.Speaker
import app.aldebex.senior.core.SystemClock
import app.aldebex.senior.core.VoiceInput
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DataStoreSettings
import app.aldebex.senior.data.DeviceProtectedStore
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.SeniorDatabase
import app.aldebex.senior.family.AndroidFamilyPrompter
import app.aldebex.senior.family.CommandHandler
import app.aldebex.senior.family.MessagesRepository
import app.aldebex.senior.family.ProposalNotifier
import app.aldebex.senior.family.ProposalProcessor
import app.aldebex.senior.family.RingController
import app.aldebex.senior.location.AndroidLocationSource
import app.aldebex.senior.location.LocationSharing
import app.aldebex.senior.location.LocationSource
import app.aldebex.senior.location.ZoneMonitor
import app.aldebex.senior.permissions.SetupHealthChecker
import app.aldebex.senior.reader.OcrEngine
import app.aldebex.senior.reader.OcrEngines
import app.aldebex.senior.reminders.AlarmScheduler
import app.aldebex.senior.reminders.AlertEngine
import app.aldebex.senior.reminders.DoseRepository
import app.aldebex.senior.remote.ApiSeniorRemote
import app.aldebex.senior.remote.SeniorRemote
import app.aldebex.senior.sos.AndroidSosSmsSender
import app.aldebex.senior.sos.SosController
import app.aldebex.senior.sync.HeartbeatSource
import app.aldebex.senior.sync.RealtimeSync
import app.aldebex.senior.sync.Registration
import app.aldebex.senior.sync.SyncEngine
import app.aldebex.senior.talk.TalkController
import app.aldebex.senior.voice.AiCloud
import app.aldebex.senior.voice.AndroidFocus
import app.aldebex.senior.voice.AndroidMediaVolume
import app.aldebex.senior.voice.AppVoiceHost
import app.aldebex.senior.voice.CallAnnouncer
import app.aldebex.senior.voice.ManagedSpeaker
import app.aldebex.senior.voice.MediaAudioPlayer
import app.aldebex.senior.voice.PhraseCache
import app.aldebex.senior.voice.SourcePicker
import app.aldebex.senior.voice.SpeakRelay
import app.aldebex.senior.voice.SpeechQueue
import app.aldebex.senior.voice.ToneEarcons
import app.aldebex.senior.voice.VoiceCounters
import app.aldebex.senior.voice.VoiceFirst
import app.aldebex.senior.voice.VoiceHealth
import app.aldebex.senior.voice.VolumeFloor
import app.aldebex.senior.voice.VoskEngine
import app.aldebex.senior.voice.VoskModelStore
import app.aldebex.senior.wellbeing.Wellbeing
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

// Service container of the senior app: each service is built lazily on first use.
class AppContainer(
    private val app: Application,
    private val overrides: Overrides,
) {
    companion object

    /**
     * This is read through a lambda each time it is used, so a value assigned later is picked up.
     * It is volatile because readers may be on other threads.
     */
    @Volatile private var agentRelay: AgentRelay? = null

    /**
     * Like agentRelay, ManagedSpeaker reads this on each use rather than capturing it once.
     */
    @Volatile private var speakRelay: SpeakRelay? = null

    /** The input the voice-first mode was built with. */
    internal var voiceFirstInput: VoiceInput? = null

    /**
     * This counter is shared by the background scope and the voice scope. It only ever grows.
     */
    private val backgroundFailures = AtomicInteger(0)

    /**
     * When a scope is supplied in overrides, it is also used as voiceScope, so both kinds of work
     * then run in that one scope. Otherwise a failure in one child job does not cancel its
     * siblings.
     */
    private val appScope =
        overrides.scope
            ?: CoroutineScope(
                SupervisorJob() + Dispatchers.Default +
                    CoroutineExceptionHandler { _, throwable ->
                        // Counted and logged instead of crashing the app.
                        backgroundFailures.incrementAndGet()
                        android.util.Log.e(
                            "AppContainer",
                            "background work failed",
                            throwable,
                        )
                    },
            )

    private val clock = overrides.clock ?: SystemClock
    private val json = aldebexJson

    /** Device-protected store, shared with the alarm, alert and SOS code. */
    private val mirror = DeviceProtectedStore(app)

    /** Sent at registration and with every heartbeat. */
    private val appVersion = "0.1.0"

    /** The API host; mutable so it can be switched at runtime. */
    private val baseUrl = MutableBaseUrlProvider("https://api.server.example")

    /**
     * Tests can inject a store. The default is persisted under the name "senior_auth".
     */
    private val tokenStore: TokenStore by lazy {
        overrides.tokenStore
            ?: DataStoreTokenStore.create(app, "senior_auth")
    }

    /**
     * This single client is shared by the REST API and the realtime connection.
     */
    private val httpClient by lazy { AldebexHttp.create(BuildConfig.DEBUG) }

    val api by lazy { AldebexApi(httpClient, baseUrl, tokenStore, json) }

    private val remote: SeniorRemote by lazy {
        // With no override, remote calls go through the same api and token store as the rest of
        // the app.
        overrides.remote ?: ApiSeniorRemote(api, tokenStore)
    }

    /** One push connection, shared with RealtimeSync. */
    val realtime by lazy {
        // This callback resolves sync only when it runs. sync is not built together with the
        // client.
        RealtimeClient(
            httpClient,
            baseUrl,
            tokenStore,
            appScope,
            json,
        ) { sync.syncNow() }
    }

    val database by lazy {
        overrides.database ?: SeniorDatabase.create(app)
    }

    private val settings by lazy { overrides.settings ?: DataStoreSettings.create(app) }

    /**
     * Every enqueue kicks the worker. Nothing here batches or dedupes the kicks.
     */
    val outbox by lazy { Outbox(database.outbox(), clock).also { it.onEnqueued = { OutboxWorker.kick(app) } } }

    val config by lazy {
        ConfigRepository(database, outbox, clock).also {
            // This keeps the device-protected mirror in step with every config change to exempt
            // packages and the safety card.
            it.addListener { patterns, card ->
                mirror.writeExemptPackages(patterns)
                mirror.writeSafetyCard(card)
            }
        }
    }

    val doses by lazy { DoseRepository(database.doses(), outbox, clock) }

    val alarmScheduler by lazy {
        AlarmScheduler(app, config, database.alerts(), mirror, clock)
    }

    /**
     * The scheduler, the alerts DAO and doses are passed as suppliers. Building the engine
     * therefore does not also build them.
     */
    val alertEngine by lazy {
        AlertEngine(
            context = app,
            clock = clock,
            mirror = mirror,
            speech = ::speech,
            resync = { alarmScheduler },
            runs = { database.alerts() },
            doses = { doses },
            onFired = { sync.syncNow() },
        )
    }

    /**
     * An override replaces the whole managed chain: no relay, cache, volume floor or earcons
     * around the line.
     */
    private val speaker: Speaker by lazy { overrides.speaker ?: managedSpeaker }

    private val phoneSpeaker by lazy { AndroidSpeaker(app) }

    private val speakPicker by lazy { SourcePicker(clock::now) }

    private val managedSpeaker by lazy {
        ManagedSpeaker(
            scope = voiceScope,
            loudspeaker = phoneSpeaker,
            relay = { speakRelay },
            // Without a usable cache directory the speaker runs uncached.
            cache = runCatching {
                // Creating the cache directory object or the cache may throw. null then means
                // lines are not cached.
                PhraseCache(File(app.cacheDir, "voice-lines"))
            }.getOrNull(),
            player = MediaAudioPlayer(app),
            picker = speakPicker,
            token = { tokenStore.bearerToken() },
            focus = AndroidFocus(app) { speech.stop() },
            onPick = ::onSpeakSource,
            earcon = { earcons.play(it) },
            beforeSpeaking = { runCatching { volumeFloor.beforeLine() } },
            onVolume = { volumeFloor.afterLine() },
        )
    }

    private val volumeFloor by lazy { VolumeFloor(AndroidMediaVolume(app)) }

    private val voiceHealth = MutableStateFlow(VoiceHealth())

    private val captions = CaptionBus()

    val voiceFirst by lazy {
        // voiceFirstInput is set only after VoiceFirst is built. It stays null until voiceFirst is
        // first read.
        val input = voiceInput()
        VoiceFirst(
            scope = voiceScope,
            speech = speech,
            earcons = earcons,
            input = input,
            host = AppVoiceHost(
                container = this,
                navigate = { voiceNavigation.tryEmit(it) },
                relay = { agentRelay },
                counters = voiceCounters,
            ),
            clock = clock::now,
        ).also { voiceFirstInput = input }
    }

    /** Speaks incoming callers while the voice-first mode is on. */
    val callAnnouncer by lazy {
        CallAnnouncer(
            scope = voiceScope,
            speech = speech,
            active = { voiceFirst.enabled },
            ringerOn = {
                // If the ringer mode cannot be read, assume it rings.
                runCatching {
                    // The cast-free system service lookup or the read can throw. runCatching then
                    // falls back to true.
                    app.getSystemService(AudioManager::class.java).ringerMode ==
                        AudioManager.RINGER_MODE_NORMAL
                }.getOrDefault(true)
            },
            offer = { caller -> voiceFirst.announceCall(caller) },
            onDismissed = { speech.stop() },
            toForeground = { voiceFirst.onHidden() },
        )
    }
    private val earcons by lazy { overrides.earcons ?: ToneEarcons() }
    /**
     * ManagedSpeaker's focus callback calls speech.stop() inside a lambda. A direct reference
     * there would re-enter this initializer while it is still running.
     */
    private val speech by lazy { SpeechQueue(speaker, captions) }

    /** Main-thread scope for voice work; one failed job does not cancel the others. */
    private val voiceScope by lazy {
        // This reuses the override scope from appScope. Only the default scope is pinned to
        // Dispatchers.Main.immediate.
        overrides.scope ?: CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate +
                CoroutineExceptionHandler { _, throwable ->
                    backgroundFailures.incrementAndGet()
                    android.util.Log.e(
                        "AppContainer",
                        "voice failed",
                        throwable,
                    )
                },
        )
    }

    val wellbeing by lazy {
        Wellbeing(app, database.moods(), outbox, settings, deviceStatus, clock)
    }

    /**
     * tryEmit never suspends. Emissions made while nobody collects are dropped, and when four are
     * already queued for a slow collector, further ones return false and are lost.
     */
    private val voiceNavigation = MutableSharedFlow<VoiceScreen>(extraBufferCapacity = 4)

    /** Recognition grammar; starts from the fixed phrases only. */
    @Volatile internal var voiceGrammar: List<String> = VoiceGrammar.phrases(emptyList())

    private val voskStore by lazy { VoskModelStore.create(app) }
    private val voskEngine by lazy { VoskEngine(voskStore) }
    private val voiceCounters by lazy { VoiceCounters.create(app) }

    val talk: TalkController by lazy { TalkController(this) }

    private val started = AtomicBoolean(false)

    private val deviceStatus by lazy { DeviceStatus(app) }
    private val installedApps by lazy { InstalledApps(app) }
    private val media by lazy { MediaFiles(app) }
    /**
     * This is a lambda, so checking setup health builds alarmScheduler only when the exact-alarm
     * check is actually asked for.
     */
    private val setupHealth by lazy { SetupHealthChecker(app) { alarmScheduler.canScheduleExact() } }

    val ocr: OcrEngine by lazy { overrides.ocr ?: OcrEngines.create(app) }

    val circle by lazy { CircleRepository(database.circle(), outbox, clock) }

    val location: LocationSource by lazy {
        overrides.location ?: AndroidLocationSource(app, clock)
    }

    val zones by lazy { ZoneMonitor(database.zones(), outbox) }

    val locationSharing by lazy { LocationSharing(app, circle, location) }

    val prompter by lazy { AndroidFamilyPrompter(app) }

    val ringer by lazy {
        RingController(app, clock, appScope).also {
            // The lambda resolves commands only when a ring finishes. CommandHandler is built with
            // ringer, so touching commands here would loop the two initializers.
            it.onFinished = { commandId, outcome, at -> commands.onRingFinished(commandId, outcome, at) }
        }
    }

    val commands by lazy {
        CommandHandler(database.commands(), circle, location, outbox, ringer, prompter, clock)
    }

    val proposals by lazy {
        ProposalProcessor(database.proposals(), circle, config, outbox, clock).also { processor ->
            processor.onAwaiting = { proposal ->
                ProposalNotifier.notify(app, proposal)
                announceProposal(proposal)
            }
            // The notification posted in onAwaiting is removed once the proposal closes.
            processor.onClosed = { proposal -> ProposalNotifier.cancel(app, proposal) }
        }
    }

    val messages by lazy { MessagesRepository(database.messages(), remote, media, outbox, clock) }

    val sos by lazy {
        SosController(
            app,
            clock,
            appScope,
            mirror,
            config,
            circle,
            location,
            outbox,
            speaker,
            captions,
            { sync.syncNow() },
            { text -> speech.speak(text) },
            overrides.sms ?: AndroidSosSmsSender(app),
        )
    }

    val registration by lazy {
        // The device model and OS release come from android.os.Build at the time of first access.
        Registration(remote, settings, config, appVersion, Build.MODEL, Build.VERSION.RELEASE).also {
            // The push connection starts only after registration succeeds. Before that,
            // realtimeSync is never touched from here.
            it.onRegistered = { realtimeSync.start() }
        }
    }

    val heartbeat by lazy {
        HeartbeatSource(deviceStatus, setupHealth, settings, database.outbox(), clock, appVersion)
    }

    val sync by lazy {
        SyncEngine(
            remote,
            database.outbox(),
            outbox,
            config,
            circle,
            commands,
            proposals,
            messages,
            zones,
            settings,
            registration,
            media,
            clock,
            { alarmScheduler.rescheduleAll() },
            { event -> sos.onServerUpdate(event) },
        )
    }

    /**
     * The repositories are handed over as suppliers and created on first use. sync in turn pulls
     * in most of the container.
     */
    val realtimeSync by lazy {
        RealtimeSync(
            realtime,
            appScope,
            { sync },
            { commands },
            { proposals },
            { messages },
            { circle },
            { zones },
            { sos },
        ) { link ->
            LinkRequestNotifier.notify(app, link)
            // This is called after posting the notification, so the request is both shown and
            // announced.
            announceLinkRequest(link)
        }
    }

    val aiCloud by lazy {
        AiCloud(
            api.ai,
            { tokenStore.bearerToken() },
            { settings.seniorId() },
            clock::now,
        )
    }
}
