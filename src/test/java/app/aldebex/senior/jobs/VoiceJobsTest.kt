package app.aldebex.senior.jobs

import android.Manifest
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import app.aldebex.senior.voice.ListenSource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Issue "Jobs: voice-first, announcements, speech output, offline recogniser, assistant": spoken
 * commands heard through the debug broadcast and the recogniser, and how lines are spoken.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceJobsTest {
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

    private fun hear(text: String) =
        harness.app.sendBroadcast(Intent(MainActivity.ACTION_DEBUG_HEARD).putExtra("text", text))

    private fun awaitSaid(what: (String) -> Boolean) = awaitTrue(10_000) { spoken().any(what) }

    private val time: (String) -> Boolean = { it.startsWith("ساعت ") && it.endsWith(" است.") }

    @Test
    fun voiceFirstTellsTheTimeOpensSettingsAndAsksAgain() {
        // The microphone and a platform recogniser.
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(harness.app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Asr" } },
        )
        harness.finishOnboarding()
        runBlocking { harness.container.settings.update { it.copy(serverHelp = false) } }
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
            awaitTrue(10_000) {
                ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it).lastRecognizerIntent } != null
            }
            val results = Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("ساعت چنده"))
            }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
            awaitTrue(10_000) { spoken().count(time) > times }

            // The offline recogniser: this install has no Persian model, so the platform's
            // recogniser listened above, and the voice health says so.
            assertNull(harness.container.voskEngine.model())
            assertEquals(ListenSource.SYSTEM, harness.container.voiceHealth.value.listening)
        }
    }

}
