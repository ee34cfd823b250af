package app.aldebex.senior

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.aldebex.senior.assistant.AgentRelay
import app.aldebex.senior.reader.CloudReader
import app.aldebex.senior.voice.CloudTranscriber
import app.aldebex.senior.voice.PhoneCall
import app.aldebex.senior.voice.SpeakRelay
import app.aldebex.senior.voice.VoiceWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class AppContainer internal constructor(
    private val app: Application,
    private val overrides: Overrides,
    private val appScope: CoroutineScope,
) {
    @Volatile
    private var agentRelay: AgentRelay? = null

    @Volatile
    private var cloudReader: CloudReader? = null

    @Volatile
    private var cloudTranscriber: CloudTranscriber? = null

    @Volatile
    private var speakRelay: SpeakRelay? = null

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

        // Speak the SOS countdown when voice-first mode is on; returning false
        // leaves the countdown to the caller.
        sos.countdownVoice = { text, seconds ->
            if (!voiceFirst.enabled) false
            else {
                // Stops current speech so the countdown isn't held up behind it.
                speech.stop()
                voiceScope.launch {
                    speech.say(text)
                    // For seconds = 3 this says "3", "2", "1" one second apart. Zero or fewer
                    // speaks only the text.
                    for (left in seconds downTo 1) {
                        speech.say(left.toString())
                        delay(1_000)
                    }
                }
                // Returned before any speech finishes, because launch does not wait.
                true
            }
        }

        appScope.launch { config.contacts.collect { callAnnouncer.contacts = it } }

        // Re-push whenever the blueprint, the speaker's availability or the settings change.
        voiceScope.launch {
            // Nothing is pushed until all three flows have emitted at least once.
            combine(
                config.blueprint, speaker.available, settings.settings,
            ) { blueprint, available, current -> Triple(blueprint, available, current) }
                .collect { (blueprint, available, current) ->
                    voiceFirst.update(blueprint, available, current)
                }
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

    companion object
}
