package app.aldebex.senior

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.speech.SpeechRecognizer
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.core.os.UserManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.aldebex.engine.voice.VoiceGrammar
import app.aldebex.engine.voice.VoiceScreen
import app.aldebex.model.AddressForm
import app.aldebex.model.Blueprint
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Link
import app.aldebex.model.MessageKind
import app.aldebex.model.SeniorConfig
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
import app.aldebex.senior.assistant.AndroidActionExecutor
import app.aldebex.senior.core.AndroidSpeaker
import app.aldebex.senior.core.AndroidVoiceInput
import app.aldebex.senior.core.CaptionBus
import app.aldebex.senior.core.Clock
import app.aldebex.senior.core.DeviceStatus
import app.aldebex.senior.core.InstalledApps
import app.aldebex.senior.core.MediaFiles
import app.aldebex.senior.core.Speaker
import app.aldebex.senior.core.SystemClock
import app.aldebex.senior.core.VoiceInput
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.DataStoreSettings
import app.aldebex.senior.data.DeviceProtectedStore
import app.aldebex.senior.data.DeviceSettings
import app.aldebex.senior.data.MessageSendPayload
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.SafeContact
import app.aldebex.senior.data.SeniorDatabase
import app.aldebex.senior.data.SettingsStore
import app.aldebex.senior.family.AndroidFamilyPrompter
import app.aldebex.senior.family.CommandHandler
import app.aldebex.senior.family.MessagesRepository
import app.aldebex.senior.family.PendingProposal
import app.aldebex.senior.family.ProposalNotifier
import app.aldebex.senior.family.ProposalProcessor
import app.aldebex.senior.family.RingController
import app.aldebex.senior.location.AndroidLocationSource
import app.aldebex.senior.location.LocationSharing
import app.aldebex.senior.location.LocationSource
import app.aldebex.senior.location.ZoneMonitor
import app.aldebex.senior.permissions.SetupHealthChecker
import app.aldebex.senior.reader.CloudReader
import app.aldebex.senior.reader.OcrEngine
import app.aldebex.senior.reader.OcrEngines
import app.aldebex.senior.reminders.AlarmScheduler
import app.aldebex.senior.reminders.AlertEngine
import app.aldebex.senior.reminders.DoseRepository
import app.aldebex.senior.remote.ApiSeniorRemote
import app.aldebex.senior.remote.SeniorRemote
import app.aldebex.senior.sos.AndroidSosSmsSender
import app.aldebex.senior.sos.SosController
import app.aldebex.senior.sos.SosSmsSender
import app.aldebex.senior.sync.FlushOutcome
import app.aldebex.senior.sync.HeartbeatSource
import app.aldebex.senior.sync.RealtimeSync
import app.aldebex.senior.sync.Registration
import app.aldebex.senior.sync.SyncEngine
import app.aldebex.senior.sync.SyncWorker
import app.aldebex.senior.talk.TalkAsks
import app.aldebex.senior.talk.TalkController
import app.aldebex.senior.voice.AiCloud
import app.aldebex.senior.voice.AndroidFocus
import app.aldebex.senior.voice.AndroidMediaVolume
import app.aldebex.senior.voice.Answer
import app.aldebex.senior.voice.AppVoiceHost
import app.aldebex.senior.voice.CallAnnouncer
import app.aldebex.senior.voice.CloudTranscriber
import app.aldebex.senior.voice.EarconPlayer
import app.aldebex.senior.voice.FallbackVoiceInput
import app.aldebex.senior.voice.ListenSource
import app.aldebex.senior.voice.ManagedSpeaker
import app.aldebex.senior.voice.MediaAudioPlayer
import app.aldebex.senior.voice.PhoneCall
import app.aldebex.senior.voice.PhraseCache
import app.aldebex.senior.voice.Question
import app.aldebex.senior.voice.ScreenGuide
import app.aldebex.senior.voice.SourcePicker
import app.aldebex.senior.voice.SpeakRelay
import app.aldebex.senior.voice.SpeakSource
import app.aldebex.senior.voice.SpeechPriority
import app.aldebex.senior.voice.SpeechQueue
import app.aldebex.senior.voice.ToneEarcons
import app.aldebex.senior.voice.VoiceCounters
import app.aldebex.senior.voice.VoiceFirst
import app.aldebex.senior.voice.VoiceHealth
import app.aldebex.senior.voice.VoiceWatcher
import app.aldebex.senior.voice.VolumeFloor
import app.aldebex.senior.voice.VoskEngine
import app.aldebex.senior.voice.VoskModelStore
import app.aldebex.senior.voice.VoskVoiceInput
import app.aldebex.senior.wellbeing.Wellbeing
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// Service container of the senior app: each service is built lazily on first use.
class AppContainer(
    val app: Application,
    private val overrides: Overrides = Overrides(),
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

    /** Server-side photo reader; null until one is set. */
    @Volatile var cloudReader: CloudReader? = null

    /** Server-side transcription handed to the on-device recognizer; null until one is set. */
    @Volatile
    private var cloudTranscriber: CloudTranscriber? = null

    /** The input the voice-first mode was built with. */
    internal var voiceFirstInput: VoiceInput? = null

    /**
     * This counter is shared by the background scope and the voice scope. It only ever grows.
     */
    val backgroundFailures = AtomicInteger(0)

    /**
     * When a scope is supplied in overrides, it is also used as voiceScope, so both kinds of work
     * then run in that one scope. Otherwise a failure in one child job does not cancel its
     * siblings.
     */
    val appScope =
        overrides.scope
            ?: CoroutineScope(
                // Counted instead of crashing the app.
                SupervisorJob() + Dispatchers.Default + BackgroundFailureHandler(this),
            )

    val clock: Clock = overrides.clock ?: SystemClock
    private val json = aldebexJson

    /** Device-protected store, shared with the alarm, alert and SOS code. */
    val mirror = DeviceProtectedStore(app)

    /** Sent at registration and with every heartbeat. */
    private val appVersion: String = BuildConfig.VERSION_NAME

    /** The API host; mutable so it can be switched at runtime. */
    val baseUrl = MutableBaseUrlProvider(BuildConfig.API_BASE_URL)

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
    val httpClient by lazy { AldebexHttp.create(BuildConfig.DEBUG) }

    val api by lazy { AldebexApi(httpClient, baseUrl, tokenStore, json) }

    val remote: SeniorRemote by lazy {
        // With no override, remote calls go through the same api and token store as the rest of
        // the app.
        overrides.remote ?: ApiSeniorRemote(api, tokenStore)
    }

    /** One push connection, shared with RealtimeSync. */
    val realtime by lazy {
        // The session refresh resolves api only when it runs. api is not built together with the
        // client.
        RealtimeClient(
            httpClient,
            baseUrl,
            tokenStore,
            appScope,
            json,
            RealtimeSessionRefresh(this),
        )
    }

    val database by lazy {
        overrides.database ?: SeniorDatabase.create(app)
    }

    val settings: SettingsStore by lazy { overrides.settings ?: DataStoreSettings.create(app) }

    /**
     * Every enqueue reaches onOutboxChanged, which collapses rapid changes into one flush.
     */
    val outbox by lazy { Outbox(database.outbox(), clock).also { it.onEnqueued = OutboxChangeListener(this) } }

    val config by lazy {
        ConfigRepository(database, outbox, clock).also {
            // This keeps the device-protected mirror and the alarms in step with every config
            // change.
            it.addListener(ConfigChangeHandler(this))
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
            unlocked = AlertUnlockedCheck(this),
            scheduler = { alarmScheduler },
            alerts = { database.alerts() },
            doses = { doses },
            blueprint = AlertBlueprintLoader(this)::invoke,
        )
    }

    /**
     * An override replaces the whole managed chain: no relay, cache, volume floor or earcons
     * around the line.
     */
    val speaker: Speaker by lazy { overrides.speaker ?: managedSpeaker }

    val phoneSpeaker by lazy { AndroidSpeaker(app) }

    private val speakPicker by lazy { SourcePicker(clock::now) }

    private val managedSpeaker by lazy {
        ManagedSpeaker(
            scope = voiceScope,
            phone = phoneSpeaker,
            relay = { speakRelay },
            // Without a usable cache directory the speaker runs uncached.
            cache = runCatching {
                // Creating the cache directory object or the cache may throw. null then means
                // lines are not cached.
                PhraseCache(File(app.cacheDir, "voice-lines"))
            }.getOrNull(),
            player = MediaAudioPlayer(app),
            picker = speakPicker,
            serverAllowed = ManagedSpeakerVoiceAllowed(this),
            focus = AndroidFocus(app) { speech.stop() },
            onSource = ::onSpeakSource,
            tone = { earcons.play(it) },
            beforeAudio = { runCatching { volumeFloor.beforeLine() } },
            cacheAllowed = ManagedSpeakerVoiceChosen(this),
        )
    }

    private val volumeFloor by lazy { VolumeFloor(AndroidMediaVolume(app)) }

    val voiceHealth = MutableStateFlow(VoiceHealth())

    val captions = CaptionBus()

    val voiceFirst by lazy {
        // voiceFirstInput is set only after VoiceFirst is built. It stays null until voiceFirst is
        // first read.
        val input = voiceInput()
        VoiceFirst(
            scope = voiceScope,
            queue = speech,
            earcons = earcons,
            input = input,
            host = AppVoiceHost(
                c = this,
                navigateTo = { voiceNavigation.tryEmit(it) },
                relay = { agentRelay },
                counters = voiceCounters,
            ),
            now = ClockNowReference(clock),
        ).also { voiceFirstInput = input }
    }

    /** Speaks incoming callers while the voice-first mode is on. */
    val callAnnouncer by lazy {
        CallAnnouncer(
            scope = voiceScope,
            speech = speech,
            enabled = { voiceFirst.enabled },
            ringerAudible = {
                // If the ringer mode cannot be read, assume it rings.
                runCatching {
                    // The cast-free system service lookup or the read can throw. runCatching then
                    // falls back to true.
                    app.getSystemService(AudioManager::class.java)!!.ringerMode ==
                        AudioManager.RINGER_MODE_NORMAL
                }.getOrDefault(true)
            },
            nameOf = CallAnnouncerNameLookup(this),
            form = CallAnnouncerAddressLookup(this)::invoke,
            onCall = { voiceFirst.onHidden() },
        )
    }
    internal val earcons: EarconPlayer by lazy { overrides.earcons ?: ToneEarcons() }
    /**
     * ManagedSpeaker's focus callback calls speech.stop() inside a lambda. A direct reference
     * there would re-enter this initializer while it is still running.
     */
    internal val speech by lazy { SpeechQueue(speaker, captions) }

    /** Main-thread scope for voice work; one failed job does not cancel the others. */
    private val voiceScope by lazy {
        // This reuses the override scope from appScope. Only the default scope is pinned to
        // Dispatchers.Main.immediate.
        overrides.scope ?: CoroutineScope(
            SupervisorJob() + Dispatchers.Main.immediate + VoiceScopeExceptionHandler(this),
        )
    }

    val wellbeing by lazy {
        Wellbeing(app, database.moods(), outbox, settings, deviceStatus, clock)
    }

    /**
     * tryEmit never suspends. Emissions made while nobody collects are dropped, and when four are
     * already queued for a slow collector, further ones return false and are lost.
     */
    val voiceNavigation = MutableSharedFlow<VoiceScreen>(extraBufferCapacity = 4)

    /** Recognition grammar; starts from the fixed phrases only. */
    @Volatile internal var voiceGrammar: List<String> = VoiceGrammar.phrases(emptyList())

    private val voskStore by lazy { VoskModelStore.create(app) }
    internal val voskEngine by lazy { VoskEngine(voskStore) }
    internal val voiceCounters by lazy { VoiceCounters.create(app) }

    val talk: TalkController by lazy { TalkController(this) }

    private val started = AtomicBoolean(false)

    val deviceStatus by lazy { DeviceStatus(app) }
    val installedApps by lazy { InstalledApps(app) }
    val media by lazy { MediaFiles(app) }
    /**
     * This is a lambda, so checking setup health builds alarmScheduler only when the exact-alarm
     * check is actually asked for.
     */
    val setupHealth by lazy { SetupHealthChecker(app) { alarmScheduler.canScheduleExact() } }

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
            // The handler resolves commands only when a ring finishes. CommandHandler is built with
            // ringer, so touching commands here would loop the two initializers.
            it.onFinished = RingFinishedHandler(this)::invoke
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
            processor.onClosed = { proposalId -> ProposalNotifier.cancel(app, proposalId) }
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
            SosRetryCheck(this)::invoke,
            // No registration or a failed read means no acks yet.
            { sosId -> SosAcksFetcher(this).invoke(sosId).orEmpty() },
            overrides.sms ?: AndroidSosSmsSender(app),
        )
    }

    val registration: Registration by lazy {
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
            HeartbeatBuilder(this),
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
            // LinkRequestWatcher announces the request once it is stored.
            LinkRequestNotifier.notify(app, link)
        }
    }

    val aiCloud by lazy {
        AiCloud(
            api.ai,
            AiCloudRegistrationCheck(this),
            AiCloudContactNames(this),
            AiCloudClockNow(clock),
        )
    }

    /**
     * Reads the text in [photo] on the server. Returns null when no cloud
     * reader is set or server help is switched off in the settings.
     */
    suspend fun readOnServer(photo: android.graphics.Bitmap): String? {
        val reader = cloudReader ?: return null
        // The reader is checked first, so settings are not created when no reader has been set. No
        // network call is made when either check fails.
        if (!settings.current().serverHelp) return null
        return reader.read(photo)
    }

    /**
     * Overrides win when set. Otherwise every call builds a new pair that tries Vosk first and
     * falls back to the platform recognizer. The grammar is copied in at build time, so later
     * changes to voiceGrammar reach only inputs built after them. cloudTranscriber is passed as a
     * lambda, so a transcriber set later is still picked up.
     */
    fun voiceInput(): VoiceInput = overrides.voice?.invoke()
        ?: FallbackVoiceInput(
            VoskVoiceInput(app, voskEngine, { cloudTranscriber }),
            AndroidVoiceInput(app),
        ).also { it.setGrammar(voiceGrammar) }

    fun actionExecutor(onSos: () -> Unit) =
        AndroidActionExecutor(app, config, installedApps, onSos)

    /**
     * Returns false after boot until the user first unlocks the phone. Until then,
     * credential-protected storage can't be read.
     */
    fun isUnlocked(): Boolean = UserManagerCompat.isUserUnlocked(app)

    /** Turns speech up: boosts the speaker and lifts the phone's volume;
     *  a failure to lift the volume is ignored. */
    fun louder() {
        // The boost is set before the volume lift, so it still applies if lifting the volume
        // throws.
        speaker.setBoost(true)
        runCatching { volumeFloor.louder() }
    }

    // --- A実行モデル: 生存不変のpending → すぐ配達 / 不可能ならwork予約 ---

    private var flushJob: Job? = null

    /** outbox変更時：サークルが有効なら少し待ってフラッシュし、未配達が残ればオンライン時のworkを予約する。 */
    internal fun onOutboxChanged() {
        // 前回のフラッシュを取り消して起動し直す。
        flushJob?.cancel()
        // Rapid outbox changes collapse into one flush run after the latest change.
        flushJob = appScope.launch {
            // A disabled circle, or unreadable settings, skips both flushing and scheduling.
            if (!runCatching { settings.current().circleEnabled }.getOrDefault(false)) return@launch
            // 先にオンライン時のworkを予約しておく。
            SyncWorker.scheduleWhenOnline(app)
            // The online work was already scheduled, so cancelling the job during this wait still
            // leaves delivery queued.
            delay(400)
            // Delivery counts only if the flush returns DONE and no rows are pending; a thrown
            // error counts as undelivered, so the online work stays scheduled.
            // Only the wait is cancelled: a flush cut off mid-request can leave the server holding
            // a config push whose answer is lost, and the next push then conflicts and is dropped.
            val delivered = runCatching { withContext(NonCancellable) { sync.flush() } == FlushOutcome.DONE }.getOrDefault(false) &&
                runCatching { database.outbox().pendingCountNow() == 0 }.getOrDefault(false)
            delivered.also {
                if (it) SyncWorker.cancelWhenOnline(app) else SyncWorker.scheduleWhenOnline(app)
            }
        }
    }

    /** 設定の変更を反映する：ブループリントと安否連絡先をミラーへ書き、アラームを再登録する。 */
    internal suspend fun onConfigChanged(cfg: SeniorConfig) {
        mirror.putBlueprint(cfg.blueprint)
        // 電話番号のある連絡先だけを、最初の番号で保存する。
        mirror.putSafeContacts(
            config.contactsNow().mapNotNull { c -> c.contact.phones.firstOrNull()?.let {
                SafeContact(c.contact.name, c.contact.relation, it, c.contact.isEmergency) } }
        )
        alarmScheduler.rescheduleAll()
    }

    /**
     * Runs the start-up sequence once, and only after the device is unlocked.
     * Every step is wrapped on its own so a failing step does not stop the rest.
     */
    fun start() {
        if (!isUnlocked()) return
        // The unlock check comes first so a call made while locked leaves the flag unset, and a
        // later call after unlock can still start. Only the first caller to flip the flag runs the
        // sequence.
        if (!started.compareAndSet(false, true)) return
        appScope.launch {
            // If settings cannot be read, s is null: the debug override is skipped and realtime
            // sync stays off.
            val s: DeviceSettings? = runCatching { settings.current() }.getOrNull()
            // The override is applied before any step below that uses the base URL.
            if (BuildConfig.DEBUG && s != null) {
                baseUrl.setOverride(s.debugBaseUrl)
            }
            runCatching { mirror.putBlueprint(config.currentBlueprint()) }
            runCatching { alertEngine.drainPendingAnswers() }
            runCatching { alarmScheduler.rescheduleAll() }
            runCatching { sos.restore() }
            runCatching { sweepReplyTakes() }
            runCatching { locationSharing.observe(appScope) }
            runCatching { reportSharingChanges() }
            runCatching { watchLinkRequests() }
            runCatching { watchMessages() }
            runCatching {
                talk.start()
                TalkAsks.watch(this@AppContainer)
            }
            runCatching { startVoice() }
            runCatching { scheduleBackgroundWork() }
            // The retry hook is set before the closing sync.runOnce(), so a retry requested by
            // that first run is honoured. Each request launches its own delayed run.
            runCatching {
                sync.onRetrySoon = { delayMs: Long ->
                    appScope.launch {
                        // Only the outbox is pushed again; failures wait for the next run.
                        DelayedFlush(delayMs, this@AppContainer).run { invoke() }
                    }
                }
                // Realtime sync only for devices that joined a circle and are registered.
                if (s?.circleEnabled == true && registration.isRegistered()) {
                    realtimeSync.start()
                }
            }
            runCatching { sync.runOnce() }
        }
    }

    // Deletes recorded replies that no queued "message.send" outbox entry still points at.
    internal suspend fun sweepReplyTakes() {
        val dir = File(app.filesDir, "replies")
        val files = dir.listFiles() ?: return
        val queued = database.outbox().all()
            .filter { it.kind == "message.send" }
            .mapNotNull { entry ->
                runCatching {
                    // A payload that fails to decode protects no file, so its take is deleted.
                    aldebexJson.decodeFromString(MessageSendPayload.serializer(), entry.payloadJson).filePath
                }.getOrNull()
            }
            .toSet()
        // Matching is by absolute path, so a payload path stored in any other form will not keep
        // its file.
        files.filter { it.absolutePath !in queued }.forEach { it.delete() }
    }

    /** Runs one sync whenever location sharing starts, stops or gets blocked; the first state only seeds. */
    private fun reportSharingChanges(): Job = appScope.launch {
        combine(
            locationSharing.running,
            locationSharing.blocked,
        ) { running, blocked -> SharingStateCombiner()(running, blocked) }
            .distinctUntilChanged()
            .drop(1)
            .collect(SharingChangesCollector(appScope, this@AppContainer))
    }

    /** Notifies and announces link requests that arrive after the first list. */
    internal fun watchLinkRequests(): Job = appScope.launch {
        circle.requests.collect(LinkRequestWatcher(this@AppContainer))
    }

    /** Notifies and announces family messages that arrive after the first list. */
    internal fun watchMessages(): Job = appScope.launch {
        messages.all.collect(MessageWatcher(this@AppContainer))
    }

    internal fun startVoice() {
        // Wire the cloud backends, then refresh the voice sources once a minute.
        if (overrides.remote == null) {
            agentRelay = aiCloud.relay
            cloudReader = aiCloud.reader
            // The cast throws when the transcriber is not a CloudTranscriber, and nothing here
            // catches it.
            cloudTranscriber = aiCloud.transcriber as CloudTranscriber
            speakRelay = aiCloud.speaker
            appScope.launch {
                while (true) {
                    // A failed refresh is swallowed so the loop keeps going. The first refresh
                    // runs at once, then one every 60 seconds. Cancelling the scope still ends the
                    // loop, because delay throws.
                    try {
                        refreshVoiceSources()
                    } catch (_: Throwable) {}
                    delay(60_000)
                }
            }
        }
        // Warm the on-device voice now and whenever the watcher asks for it;
        // the watcher also triggers a recheck of the phone speaker.
        if (overrides.speaker == null) {
            try {
                VoiceWatcher(app, { warmUpVoice() }, { phoneSpeaker.recheck() }).start()
            } catch (_: Throwable) {}
            // Runs even if the watcher failed to start.
            warmUpVoice()
        }

        voiceScope.launch {
            try {
                ProcessLifecycleOwner.get().lifecycle.addObserver(
                    LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_STOP) {
                            // The whole process went to the background.
                            voiceFirst.onHidden()
                        }
                    },
                )
            } catch (_: Throwable) {}
        }

        // Load the on-device recognizer off the main thread.
        if (overrides.voice == null) {
            appScope.launch(Dispatchers.IO) {
                try { voskEngine.prepare() } catch (_: Throwable) {}
            }
        }

        // Guarded so a failing call watcher can't take the rest of startup down.
        try { watchCalls() } catch (_: Throwable) {}

        // Ask the SOS countdown when voice-first mode is on, so a spoken "No" cancels it;
        // returning false leaves the countdown to the caller.
        sos.countdownVoice = { text, seconds ->
            if (!voiceFirst.enabled) false
            else {
                // Stops current speech so the countdown isn't held up behind it.
                speech.stop()
                voiceScope.launch {
                    // The question speaks the cue and listens until the countdown runs out.
                    VoiceAnswerTimeout(seconds, this@AppContainer, text).ask()
                }
                // Returned before any speech finishes, because launch does not wait.
                true
            }
        }

        appScope.launch { config.contacts.collect(VoiceGrammarCollector(this@AppContainer)) }

        // Re-push whenever the blueprint, the speaker's availability or the settings change.
        voiceScope.launch {
            // Nothing is pushed until all three flows have emitted at least once.
            combine(
                config.blueprint, speaker.available, settings.settings, VoiceSettingsCombiner(),
            ).collect(VoiceConfigCollector(this@AppContainer))
        }
    }

    /** Forwards PHONE_STATE broadcasts (state and incoming number) to [callAnnouncer]. */
    private fun watchCalls() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val st = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                // A missing or unknown state is ignored.
                val state = when (st) {
                    TelephonyManager.EXTRA_STATE_RINGING -> PhoneCall.RINGING
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> PhoneCall.OFFHOOK
                    TelephonyManager.EXTRA_STATE_IDLE    -> PhoneCall.IDLE
                    else -> return
                }
                // May be null, and it is passed on as is.
                val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                callAnnouncer.onState(state, number)
            }
        }
        // Registered on the application and never unregistered, so it lasts for the whole process.
        ContextCompat.registerReceiver(
            app, receiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    /** True when the phone speaker is unavailable, or when the chosen voice source is
     *  not "phone". False if the settings can't be read. */
    internal suspend fun serverVoiceChosen(): Boolean {
        // An unavailable speaker decides the answer without reading the settings.
        if (!phoneSpeaker.available.value) return true
        return try {
            settings.current().voiceSource != "phone"
        } catch (_: Throwable) {
            // A settings read failure counts as the phone voice being chosen.
            false
        }
    }

    /**
     * Whether the managed-server voice may be OFFERED at all — the relay is deployed, the server
     * voice is chosen, AND the server itself exposes a speech route ([AiCloud.speakOffered]).
     */
    internal suspend fun serverVoiceAllowed(): Boolean =
        speakRelay != null && serverVoiceChosen() && aiCloud.speakOffered() != false

    /**
     * Refreshes the transcriber, reports whether the server voice is reachable to the picker and
     * the managed speaker, prefetches the fixed lines when the server voice is usable, and
     * re-applies the current speak source.
     */
    internal suspend fun refreshVoiceSources() {
        aiCloud.transcriber.refresh()
        // Stricter than serverVoiceAllowed: the server voice counts as reachable only when
        // speakOffered answers true, so a null answer reports it unreachable.
        val serverVoice = speakRelay != null && serverVoiceChosen() &&
            aiCloud.speakOffered() == true
        speakPicker.serverStatus(serverVoice)
        managedSpeaker.refreshAvailable(serverVoice)
        // Prefetch failures are ignored; the source is re-applied either way.
        if (serverVoice && speakPicker.serverUsable()) runCatching {
            managedSpeaker.prefetch(fixedLines(), config.currentBlueprint().voice.rate)
        }
        onSpeakSource(speakPicker.current)
    }

    private suspend fun fixedLines(): List<String> {
        val bp = config.currentBlueprint()
        val form = bp.addressForm
        // A blank addressAs yields null, which filterNotNull drops, so no greeting is prefetched.
        return listOf(
            bp.addressAs.takeIf { it.isNotBlank() }?.let { "سلام $it." },
            ScreenGuide.notHeard(form), ScreenGuide.notUnderstood(form),
            ScreenGuide.didYouMean(form), ScreenGuide.oneMoment(),
            ScreenGuide.stopped(), ScreenGuide.louder(),
            ScreenGuide.slower(), ScreenGuide.faster(), ScreenGuide.tip(form),
            "انجام ندادم.", "خانه.", "انجام شد.", "انجام نشد.",
        ).filterNotNull()
    }

    /**
     * The voice warm-up: floors the voice volume, warms the phone speaker, prepares the offline
     * speech model on the IO dispatcher unless a voice override is set, and refreshes the voice
     * sources.
     */
    private fun warmUpVoice() {
        // A failure to floor the volume must not stop the speaker warm-up that follows.
        runCatching { volumeFloor.onScreenOn() }
        phoneSpeaker.warmUp()
        if (overrides.voice == null) {
            // A failed model preparation is swallowed so it cannot cancel appScope or stop the
            // warm-up.
            appScope.launch(Dispatchers.IO) { runCatching { voskEngine.prepare() } }
        }
        // All source bookkeeping in one call.
        appScope.launch { runCatching { refreshVoiceSources() } }
    }

    // Any interruption filter stricter than "all" counts as do-not-disturb.
    private fun doNotDisturb(): Boolean =
        runCatching {
            (app.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter ?: 1) > 1
        }.getOrDefault(false)

    /**
     * True while the device is in do-not-disturb mode, or while the local time falls inside
     * the configured quiet-hours range.
     */
    internal suspend fun inQuietHours(): Boolean {
        // Do-not-disturb wins over the configured range; if the check fails it counts as off.
        if (doNotDisturb()) return true
        val qh = config.snapshot().prefs.quietHours ?: return false
        val now = clock.localNow().toLocalTime()
        // Minutes since midnight with seconds dropped, e.g. 07:30 → 450.
        val n = now.hour * 60 + now.minute
        val a = qh.start.minutesOfDay
        val b = qh.end.minutesOfDay
        // End is exclusive and equal bounds mean an empty window; e.g. 22:00–07:00 gives a=1320,
        // b=420, so 23:30 (1410) and 06:59 (419) are quiet but 07:00 (420) is not.
        return if (a <= b) n in a until b else (n >= a || n < b) // window can wrap midnight
    }

    /**
     * Announces a newly arrived family message, unless voice-first is off or it is quiet hours.
     * Text messages are read straight away when the blueprint allows auto-read; otherwise the
     * senior is asked first. Messages read aloud are marked as read.
     */
    internal fun announceMessage(m: FamilyMessage) {
        voiceScope.launch {
            if (!voiceFirst.enabled) return@launch
            if (inQuietHours()) return@launch
            val bp = config.currentBlueprint()
            val text = m.text?.takeIf { m.kind == MessageKind.TEXT && it.isNotBlank() }
            // Without auto-read, or for voice and photo messages, ask before going on.
            if (text == null || !bp.voice.autoRead) {
                // Any answer other than an explicit Yes drops the announcement.
                if (voiceFirst.ask(
                        Question("پیامِ تازه از ${m.fromName}. بخونم؟", priority = SpeechPriority.MESSAGE),
                    ) != Answer.Yes
                ) return@launch
                if (text == null) {
                    speech.say(
                        if (m.kind == MessageKind.VOICE) "پیام صوتی است. در صفحه\u0654 پیام پخش می\u200cشود."
                        else "عکس است. روی صفحه ببینید.",
                    )
                    voiceNavigation.tryEmit(VoiceScreen.MESSAGES)
                    return@launch
                }
                // A failed markRead is ignored, so the message just stays unread.
                speech.say(text, SpeechPriority.MESSAGE).also { runCatching { messages.markRead(m.id) } }
            } else speech.say("پیامِ تازه از ${m.fromName}: $text", SpeechPriority.MESSAGE)
                .also { runCatching { messages.markRead(m.id) } }
        }
    }

    /**
     * Rebuilds the whole voice status from the given speak source and what listening is currently
     * possible.
     */
    internal fun onSpeakSource(src: SpeakSource) {
        val phone = phoneSpeaker.engine.value?.label
        val speaking = when (src) {
            SpeakSource.SERVER -> "صدای سرور"
            SpeakSource.PHONE -> "صدای گوشی" + (phone?.let { ": $it" }.orEmpty())
            // Without a usable phone engine, say that no Persian engine is installed.
            SpeakSource.CAPTIONS -> when {
                phoneSpeaker.available.value -> "بدون صدا"
                else -> "بدون صدا: موتور فارسی نصب نیست"
            }
        }
        // Order matters: the first matching source wins, so on-device Vosk is preferred over the
        // system recognizer.
        val listen = when {
            voskEngine.model() != null && aiCloud.transcriber.enabled() -> ListenSource.VOSK_AND_SERVER
            voskEngine.model() != null -> ListenSource.VOSK
            // If the availability check throws, listening counts as unavailable.
            runCatching { SpeechRecognizer.isRecognitionAvailable(app) }.getOrDefault(false) ->
                ListenSource.SYSTEM
            else -> ListenSource.NONE
        }
        val listenLine = when (listen) {
            ListenSource.VOSK_AND_SERVER -> "شنیدن: روی گوشی، و با سرور وقتی اینترنت هست"
            ListenSource.VOSK -> "شنیدن: روی گوشی، بی\u200cاینترنت"
            ListenSource.SYSTEM -> "شنیدن: تشخیص گفتار خود گوشی (مدل فانوس هنوز آماده نیست)"
            ListenSource.NONE -> "بدون شنیدن: با لمس کار کنید"
        }
        voiceHealth.value = VoiceHealth(src, speaking, listen, listenLine)
    }

    /**
     * پیشنهاد یک عضو خانواده با صدا خوانده می‌شود و جواب «بله» یا «نه»
     * همان تأیید یا رد آن است.
     */
    internal fun announceProposal(p: PendingProposal) {
        voiceScope.launch {
            if (!voiceFirst.enabled || inQuietHours()) return@launch
            // The address form picks informal or formal wording for the closing question.
            val to = config.currentBlueprint().addressForm == AddressForm.TO
            val question = if (to) "قبول می‌کنی؟" else "قبول می‌کنید؟"
            // Only Yes approves and only No rejects; any other answer leaves the proposal pending.
            when (
                voiceFirst.ask(
                    Question(
                        prompt = "${p.proposal.createdByName} پیشنهادی فرستاده: ${p.summary}. $question",
                        priority = SpeechPriority.MESSAGE,
                    ),
                )
            ) {
                Answer.Yes -> {
                    // A thrown error counts as a failed approval, so the user hears that it was
                    // not done.
                    val ok = runCatching { proposals.approve(p.proposal.id) }.getOrDefault(false)
                    speech.say(if (ok) "انجام شد." else "انجام نشد.")
                }
                is Answer.No -> {
                    // Errors from rejecting are swallowed and the same reply is spoken either way.
                    runCatching { proposals.reject(p.proposal.id) }
                    speech.say("باشه، تغییری نکرد.")
                }
                else -> Unit
            }
        }
    }

    /**
     * درخواست پیوستن به خانواده فقط خوانده می‌شود؛ پذیرش همیشه با لمس روی صفحه است.
     */
    internal fun announceLinkRequest(link: Link) {
        voiceScope.launch {
            if (!voiceFirst.enabled || inQuietHours()) return@launch
            speech.say(
                "${link.memberName} می‌خواهد به خانواده بپیوندد. جواب را روی صفحه با لمس بدهید.",
                SpeechPriority.MESSAGE,
            )
        }
    }
    /** کار هماهنگ‌سازی دوره‌ای را زمان‌بندی می‌کند. */
    fun scheduleBackgroundWork() = SyncWorker.schedulePeriodic(app)

    /**
     * منطقهٔ زمانی عوض شد — یک‌بار هماهنگ‌سازی کن و اگر کامل نشد و حلقه فعال است،
     * برای زمان آنلاین‌شدن زمان‌بندی کن.
     */
    suspend fun onTimeZoneChanged() {
        // حداکثر شش ثانیه برای هماهنگ‌سازی فوری
        val drained = runCatching { withTimeoutOrNull(6_000) { sync.runOnce(false) } }
            .getOrNull() == FlushOutcome.DONE
        // A timeout, an exception or any outcome other than DONE counts as not drained; an
        // unreadable setting counts as circle disabled.
        if (!drained && runCatching { settings.current().circleEnabled }.getOrDefault(false)) {
            SyncWorker.scheduleWhenOnline(app)
        }
    }

    suspend fun enableCircle(): Boolean {
        // The flag is written before registration and is not reverted when ensure() returns false,
        // so it can stay set while unregistered.
        settings.update { it.copy(circleEnabled = true) }
        val ok = registration.ensure()
        // The sync runs on appScope, so this returns without waiting for it; the Boolean reflects
        // registration only.
        if (ok) {
            // Failures of this first sync are swallowed.
            appScope.launch { runCatching { sync.runOnce() } }
        }
        return ok
    }

    /** The blueprint the client is following right now. */
    suspend fun currentBlueprint(): Blueprint? = config.currentBlueprint()

    /**
     * Takes only the first emitted settings value and suspends until the store emits one.
     */
    suspend fun onboardingDone(): Boolean = settings.settings.first().onboardingDone

    /**
     * Optional replacements for the container's dependencies; each one is null
     * unless given. `voice` is a factory.
     */
    data class Overrides(
        val database: SeniorDatabase? = null,
        val settings: SettingsStore? = null,
        val remote: SeniorRemote? = null,
        val tokenStore: TokenStore? = null,
        val clock: Clock? = null,
        val speaker: Speaker? = null,
        val voice: (() -> VoiceInput)? = null,
        val location: LocationSource? = null,
        val scope: CoroutineScope? = null,
        val ocr: OcrEngine? = null,
        val sms: SosSmsSender? = null,
        val earcons: EarconPlayer? = null,
    )
}
