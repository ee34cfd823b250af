/*
 * Runs spoken commands through the whole app under Robolectric. Text reaches the app either as a
 * debug broadcast (hear) or as a result from the shadowed platform SpeechRecognizer (recognise).
 * The tests check what the phone speaks, the intents it starts, what ConfigRepository stores and
 * the media volume. The companion installs VoiceClock as the app's clock for the whole class
 * through AldebexApp.overrides, so a test moves the phone's time by setting shift, and
 * systemTime() resets it after each test. at() gives epoch times on a fixed day in the system
 * zone.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.senior.R
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.onWifi
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import app.aldebex.senior.voice.ListenSource
import app.aldebex.senior.voice.SpeakSource
import app.aldebex.senior.voice.VolumeFloor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import android.os.Looper
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSpeechRecognizer
import android.app.AlarmManager
import android.app.NotificationManager
import app.aldebex.model.Contact
import app.aldebex.model.DoseState
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.AppContainer
import app.aldebex.senior.core.Clock
import app.aldebex.senior.reminders.AlarmReceiver
import app.aldebex.senior.reminders.AlertActivity
import app.aldebex.senior.see
import java.time.ZoneId
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Voice-first, announcements, speech output, offline recogniser and assistant: spoken
 * commands heard through the debug broadcast and the recogniser, and how lines are spoken.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceJobsTest {
    /**
     * Unlike the talk tests, callers pass their own timeout to awaitTrue.
     */
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    /** Waits for [done], letting the main looper's clock move on as a running app's would. */
    private fun awaitTrue(timeoutMs: Long, done: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private fun spoken() = spokenByPhone()

    /**
     * Skips recognition entirely: the app receives the text as if it had been heard.
     */
    private fun hear(text: String) =
        harness.app.sendBroadcast(Intent(MainActivity.ACTION_DEBUG_HEARD).putExtra("text", text))

    /**
     * Matches any line spoken so far, not only new ones; where a fresh line is needed, tests count
     * spoken() before speaking.
     */
    private fun awaitSaid(what: (String) -> Boolean) = awaitTrue(10_000) { spoken().any(what) }

    /**
     * Matches the time answer by its fixed start and end, whatever hour it names.
     */
    private val time: (String) -> Boolean = { it.startsWith("ساعت ") && it.endsWith(" است.") }

    /** The microphone and a platform recogniser, then onboarding done, server help off. */
    private fun voiceReady(vararg permissions: String) {
        // RECORD_AUDIO is always granted; callers add what their job needs, such as CALL_PHONE or
        // POST_NOTIFICATIONS.
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO, *permissions)
        // Registering a service for the RecognitionService interface makes the platform recogniser
        // look installed, so the app can create a SpeechRecognizer.
        shadowOf(harness.app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } },
        )
        harness.finishOnboarding()
        runBlocking { harness.container.settings.update { it.copy(serverHelp = false) } }
    }

    /** The recogniser, once the app listens, hears [text]. */
    private fun recognise(text: String) {
        // Results are delivered only once the app is listening, and to the most recently created
        // recogniser, which is the one that is listening.
        awaitTrue(20_000) { harness.container.voiceFirst.ui.value.listening }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    /**
     * Changes are saved as the senior's own edits, as if made on the phone.
     */
    private fun save(vararg changes: ConfigChange) =
        runBlocking { harness.container.config.applyChanges(changes.toList(), ConfigRepository.SENIOR) }

    private fun awaitStarted(): Intent {
        var started: Intent? = null
        // Each poll takes the next started activity off the queue, so the first one started is
        // returned; earlier launches must be cleared first.
        awaitTrue(20_000) { shadowOf(harness.app).nextStartedActivity.also { started = it } != null }
        return started!!
    }

    @After
    fun systemTime() {
        // VoiceClock is a single object shared by every test, so the shift is reset to the system
        // time after each one.
        VoiceClock.shift = 0
    }

    @Test
    fun asksWhichSaraCallsAfterTheCountdownAndSendsAndSavesAfterAYes() {
        // The shift makes the phone's now read 10:00 on the fixed day.
        VoiceClock.shift = at(10, 0) - System.currentTimeMillis()
        voiceReady(Manifest.permission.CALL_PHONE)
        // Two contacts share a first name, so calling by first name alone is ambiguous and makes
        // the app ask which one.
        save(
            ConfigChange.ContactUpsert(Contact("c1", "سارا احمدی", phones = listOf("09121111111"))),
            ConfigChange.ContactUpsert(Contact("c2", "سارا کریمی", phones = listOf("09122222222"))),
            ConfigChange.ContactUpsert(Contact("c3", "رضا", phones = listOf("09123333333"))),
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            // Two Saras: the app asks which, and the answer names one.
            hear("به سارا زنگ بزن")
            awaitSaid { "سارا احمدی" in it && "سارا کریمی" in it }
            hear("کریمی")
            // The call is announced and dialled only after its cancel window.
            awaitSaid { it.startsWith("دارم به سارا کریمی زنگ می\u200cزنم.") && "لغو" in it }
            // Clears MainActivity's own launch, so awaitStarted returns the call intent.
            shadowOf(harness.app).clearNextStartedActivities()
            awaitStarted().let {
                assertEquals(Intent.ACTION_CALL, it.action)
                assertEquals("tel:09122222222", it.dataString)
            }

            // A message is read back, and a yes opens it ready to send.
            hear("به رضا بگو دیر میام")
            awaitSaid { "«دیر میام»" in it }
            hear("بله")
            awaitStarted().let {
                assertEquals(Intent.ACTION_SENDTO, it.action)
                assertEquals("smsto:09123333333", it.dataString)
                assertEquals("دیر میام", it.getStringExtra("sms_body"))
            }

            // A reminder is read back, and a yes saves it for tomorrow at 08:00.
            hear("فردا ساعت ۸ یادم بنداز دارو بخورم")
            awaitSaid { "«دارو بخورم»" in it }
            hear("بله")
            awaitTrue(10_000) { runBlocking { harness.container.config.remindersNow() }.isNotEmpty() }
            runBlocking { harness.container.config.remindersNow() }.single().let {
                assertEquals("دارو بخورم", it.title)
                // Tomorrow relative to the shifted 10:00: at(8, 0) plus 86,400,000 ms is 08:00 the
                // next day.
                assertEquals(at(8, 0) + 86_400_000L, it.schedule.oneOffAt)
            }

            // Four idle minutes on, the short memory is gone: "call them" no longer means Reza.
            awaitSaid { "یادآوری می\u200cکنم" in it }
            // The jump is 240,000 ms of phone time with no real waiting.
            VoiceClock.shift += 4 * 60_000L
            // Only lines spoken after this count are checked, and they are printed as the
            // assertion message if the check fails.
            val before = spoken().size
            hear("بهش زنگ بزن")
            awaitTrue(10_000) { spoken().size > before }
            assertFalse(spoken().drop(before).toString(), spoken().drop(before).any { "رضا" in it })
        }
    }

    @Test
    fun louderRaisesTheVolumeAndHelpOpensTheSosCountdown() {
        voiceReady()
        save(ConfigChange.ContactUpsert(Contact("c1", "سارا", phones = listOf("09121111111"), isEmergency = true)))
        val audio = harness.app.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Starts at half volume, so a raise has room to show.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0)
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            // Through the recogniser: the mic button listens and hears "louder".
            compose.onAllNodesWithText("بگو").onFirst().performClick()
            recognise("بلندتر")
            // Half plus one step, capped at the stream's maximum by minOf.
            val louder = minOf(max, max / 2 + VolumeFloor.stepOf(max))
            awaitTrue(10_000) { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == louder }

            hear("کمک")
            // The countdown string is formatted with X as its argument, and only the text after "X
            // " is looked for, so the match holds whatever number is shown.
            compose.see(harness.app.getString(R.string.sos_countdown, "X").substringAfter("X "))
        }
    }

    @Test
    fun aDoseAlertIsAnsweredByVoice() {
        VoiceClock.shift = at(10, 0) - System.currentTimeMillis()
        voiceReady(Manifest.permission.POST_NOTIFICATIONS)
        // Exact alarms are allowed, so the medication plan arms its alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        save(ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", schedule = Schedule(listOf(TimeOfDay(12, 0))))))
        val alarms = shadowOf(harness.app.getSystemService(AlarmManager::class.java))
        // Keeps only alarms whose PendingIntent targets AlarmReceiver, ignoring any other alarms
        // the app sets.
        val armed = { alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name } }
        harness.idleUntil { armed().isNotEmpty() }
        // The dose is due: its alarm fires in the background and the full-screen alert opens.
        VoiceClock.shift = at(12, 0) - System.currentTimeMillis()
        alarms.fireAlarm(armed().single())
        val notifications = shadowOf(harness.app.getSystemService(NotificationManager::class.java))
        harness.idleUntil { notifications.allNotifications.isNotEmpty() }
        // The single notification's full-screen intent is the AlertActivity intent that opens the
        // alert.
        val alert = shadowOf(notifications.allNotifications.single().fullScreenIntent).savedIntent
        ActivityScenario.launch<AlertActivity>(alert).use {
            harness.startPhoneVoice()
            awaitSaid { "آسپرین" in it }
            recognise("خوردم")
            awaitTrue(10_000) { doses().isNotEmpty() }
            assertEquals(DoseState.TAKEN, doses().single().state)
            // The dose is recorded at its 12:00 due time.
            assertEquals(at(12, 0), doses().single().dueAt)
        }
    }

    /**
     * All doses on the fixed day, from 00:00 to 23:59.
     */
    private fun doses() = runBlocking { harness.container.doses.betweenNow(at(0, 0), at(23, 59)) }

    @Test
    fun voiceFirstTellsTheTimeOpensSettingsAndAsksAgain() {
        voiceReady()
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            hear("ساعت چنده")
            awaitSaid(time)

            hear("برو تنظیمات")
            val speed = harness.app.getString(R.string.settings_voice_speed)
            awaitTrue(10_000) { compose.onAllNodesWithText(speed).fetchSemanticsNodes().isNotEmpty() }

            // An unclear sentence is asked again, and the answer comes through the recogniser.
            val times = spoken().count(time)
            hear("بادمجان آبی پرواز کرد")
            awaitSaid { it.startsWith("متوجه نشدم") }
            recognise("ساعت چنده")
            awaitTrue(10_000) { spoken().count(time) > times }

            // The offline recogniser: this install has no Persian model, so the platform's
            // recogniser listened above, and the voice health says so.
            assertNull(harness.container.voskEngine.model())
            assertEquals(ListenSource.SYSTEM, harness.container.voiceHealth.value.listening)
        }
    }

    @Test
    fun serverHelpSpeaksWithTheStandInsAudioRepeatsFromTheCacheAndThePhoneTakesOver() {
        val players = mutableListOf<MediaPlayer>()
        // Each player reports a 200 ms clip with no preparation delay, so playback ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
        // Records every player the app creates, so a growing list shows audio came from downloaded
        // speech, not the phone's voice.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val audio = harness.app.getSystemService(AudioManager::class.java)!!
        // Volume 1 is set below the floor, so the check on raised can see the raise.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        harness.onWifi()
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use {
            harness.startPhoneVoice()
            runBlocking { harness.container.enableCircle() }
            // Choosing the app's (server) voice in the settings checks the stand-in's speech and
            // fetches the fixed lines into the cache.
            for (label in listOf(R.string.home_more, R.string.more_settings, R.string.voice_source_server)) {
                compose.onAllNodesWithText(harness.app.getString(label)).onFirst().performScrollTo().performClick()
            }
            // Waits until at least one file sits under voice-lines in the cache directory.
            awaitTrue(20_000) { File(harness.app.cacheDir, "voice-lines").walk().any { it.isFile } }

            // The line is waited for until speech is quiet again, so player counts are read
            // between lines, not mid-line.
            val quiet = { !harness.container.speech.speaking.value }
            awaitTrue(20_000, quiet)
            var played = players.size
            hear("ساعت چنده")
            awaitTrue(20_000) { players.size > played && quiet() }
            assertEquals(SpeakSource.SERVER, harness.container.voiceHealth.value.speaking)
            // The phone's own voice did not speak the time answer.
            assertTrue(spoken().none(time))
            // The low media volume was raised to the floor for the line, and only once.
            val raised = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Compared in integers as raised * 100 against max * FLOOR_PERCENT, so no division
            // rounding hides a volume just under the floor.
            assertTrue(raised * 100 >= audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * VolumeFloor.FLOOR_PERCENT)
            // Lowered again, so the final check shows whether a later line raises it a second
            // time.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)

            // With the stand-in gone, a line already fetched plays from the cache, and a new
            // line is taken over by the phone's voice.
            harness.backend.stop()
            played = players.size
            val phone = spoken().size
            // The not-understood line is fetched into the cache, so it plays through a player and
            // the phone's voice stays silent.
            hear("بادمجان آبی پرواز کرد")
            awaitTrue(20_000) { players.size > played }
            assertTrue(spoken().none { it.startsWith("متوجه نشدم") })
            // A line not in the cache has to fall back to the phone's voice.
            hear("برو داروها")
            awaitTrue(20_000) { spoken().size > phone }
            // The volume stays at 1, so the floor raise did not happen again.
            assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
    }

    @Test
    fun assistantSetsATypedReminderAfterItsConfirmation() {
        harness.finishOnboarding()
        runBlocking {
            // Server help off and voice-first off in the same blocking step, so home offers the
            // assistant when it opens.
            harness.container.settings.update { it.copy(serverHelp = false) }
            // Voice-first off, as its settings switch does: home then offers the assistant.
            harness.container.config.applyChanges(
                listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetVoiceFirst(false)))),
                author = ConfigRepository.SENIOR,
                prefs = { it.copy(voiceFirst = false) },
            )
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            val tap = { label: String -> compose.onAllNodesWithText(label).onFirst().performScrollTo().performClick() }
            tap("با من صحبت کنید")
            compose.onNode(hasSetTextAction()).performTextInput("فردا ساعت ۸ یادم بنداز دارو بخورم")
            tap(harness.app.getString(R.string.assistant_type_send))
            val yes = harness.app.getString(R.string.yes)
            awaitTrue(10_000) { compose.onAllNodesWithText(yes).fetchSemanticsNodes().isNotEmpty() }
            // Nothing is saved before the yes.
            assertTrue(runBlocking { harness.container.config.remindersNow() }.none { "دارو" in it.title })
            // Only the confirmation tap saves the reminder.
            tap(yes)
            awaitTrue(10_000) { runBlocking { harness.container.config.remindersNow() }.any { "دارو" in it.title } }
            val zone = harness.container.clock.zone()
            val at = runBlocking { harness.container.config.remindersNow() }.first { "دارو" in it.title }
                .schedule.oneOffAt!!.let { Instant.ofEpochMilli(it).atZone(zone) }
            assertEquals(LocalDate.now(zone).plusDays(1), at.toLocalDate())
            // hour % 12 accepts both 08:00 and 20:00.
            assertEquals(8, at.hour % 12)
        }
    }

    companion object {
        /**
         * A fixed day, so at() values do not depend on when the tests run.
         */
        private val day: LocalDate = LocalDate.of(2026, 12, 16)

        fun at(hour: Int, minute: Int): Long =
            day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        /** The phone's clock: the system's, moved by [shift] where a test needs a given hour. */
        object VoiceClock : Clock {
            // Volatile, so app threads that read now() see the shift the test thread writes.
            @Volatile var shift = 0L

            override fun now(): Long = System.currentTimeMillis() + shift
        }

        @BeforeClass @JvmStatic
        fun useClock() {
            // Set before any test builds the app, so every container in this class uses
            // VoiceClock.
            AldebexApp.overrides = AppContainer.Overrides(clock = VoiceClock)
        }

        @AfterClass @JvmStatic
        fun dropClock() {
            // Restores the default overrides, so other test classes get the normal clock.
            AldebexApp.overrides = AppContainer.Overrides()
        }
    }
}
