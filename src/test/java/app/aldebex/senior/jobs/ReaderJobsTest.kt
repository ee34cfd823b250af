package app.aldebex.senior.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.test.core.app.ActivityScenario
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.senior.AppHarness
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.click
import app.aldebex.senior.onWifi
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.see
import app.aldebex.senior.spokenByPhone
import app.aldebex.senior.startPhoneVoice
import app.aldebex.senior.syncNow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The reader: a photo of printed Persian text, fed as the
 * camera's shot through the app's own debug feed (files/debug/reader-test.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@OptIn(ExperimentalTestApi::class)
class ReaderJobsTest {
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private val sentences = listOf("سلام مادر جان.", "قرص فشار را ساعت ۱۰ بخورید.")
    private fun text(id: Int) = harness.app.getString(id)
    private fun tts(): TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()!!

    @Before
    fun camera() {
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(harness.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        harness.finishOnboarding()
        // Voice-first off, as its settings switch does: no spoken guide or listening beside the reading.
        runBlocking {
            harness.container.config.applyChanges(
                listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetVoiceFirst(false)))),
                author = ConfigRepository.SENIOR,
                prefs = { it.copy(voiceFirst = false) },
            )
        }
    }

    /** Puts [page] where the reader takes its shot from, and presses the shutter. */
    private fun shoot(page: Bitmap) {
        val file = File(harness.app.filesDir, "debug/reader-test.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.click(text(R.string.reader_capture))
    }

    private fun note() = javaClass.getResourceAsStream("/reader/note-fa-number.png")!!
        .use { android.graphics.BitmapFactory.decodeStream(it) }

    private fun openReader() {
        harness.startPhoneVoice()
        compose.click(text(R.string.home_more))
        compose.click(text(R.string.more_reader))
    }

    /** Waits until what the phone said meets [done], failing with what it said. */
    private fun heard(timeoutMs: Long = 10_000, done: (List<String>) -> Boolean) =
        runCatching { harness.idleUntil(timeoutMs) { done(spokenByPhone()) } }
            .onFailure { throw AssertionError("said: ${spokenByPhone()}", it) }

    /**
     * Recognised on the device (Tesseract through the stand-in), cut into sentences, listed and
     * read aloud: all of it at once, one sentence on its tap, all again slower, then stopped.
     */
    @Test
    fun readsThePhotoSentenceBySentenceAndAllTogetherSlowerAndStops() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openReader()
            shoot(note())
            sentences.forEach { compose.see(it, 60_000) }
            assertTrue(harness.backend.backend.let { b -> b.locked { b.reads.isEmpty() } })
            // Read aloud at once, sentence by sentence, then the caution about the number.
            val caution = text(R.string.reader_numbers_spoken)
            heard(30_000) { it.takeLast(3) == sentences + caution }

            compose.click(sentences[1])
            heard { it.last() == sentences[1] }
            // The rate the phone's engine was last set to (TextToSpeech keeps it in its params).
            val params = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }
            fun rate() = (params.get(tts()) as android.os.Bundle).getInt(TextToSpeech.Engine.KEY_PARAM_RATE)
            val before = rate()
            compose.click(text(R.string.reader_slower))
            heard { it.takeLast(2) == sentences && rate() < before }

            // A long line: the engine has not finished it when "stop" is pressed, and finishes after.
            val app = shadowOf(tts()).utteranceProgressListener
            val held = mutableListOf<String>()
            tts().setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String) = app.onStart(id)
                override fun onDone(id: String) { held += id }
                @Deprecated("") override fun onError(id: String) = Unit
            })
            compose.click(text(R.string.reader_read_all))
            compose.click(text(R.string.reader_stop))
            compose.see(text(R.string.reader_read_all))
            // Once stopped, the engine finishing its lines moves the reading on no further.
            fun finish() { held.toList().also { held.clear() }.forEach(app::onDone); compose.waitForIdle() }
            finish(); finish()
            val said = spokenByPhone().size
            finish()
            assertEquals(said, spokenByPhone().size)
            scenario.onActivity { saveScreenshot(it, File("target/jobs/reader.png")) }
        }
    }

    @Test
    fun serverReadsFirstWithServerHelpAndAnEmptyPageLeavesTheMagnifier() {
        // On Wi-Fi with internet, as the server's help needs, and registered with the stand-in.
        harness.onWifi()
        harness.syncNow()
        ActivityScenario.launch(MainActivity::class.java).use {
            openReader()
            shoot(note())
            sentences.forEach { compose.see(it, 60_000) }
            val reads = harness.backend.backend.let { b -> b.locked { b.reads.toList() } }
            assertEquals(1, reads.size)
            assertEquals(sentences, reads.single().lines().joinToString(" ").split(Regex("(?<=\\.) ")))

            compose.click(text(R.string.reader_again))
            shoot(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
            compose.see(text(R.string.reader_no_text), 60_000)
            // The photo stays, as the magnifier.
            compose.onNodeWithContentDescription(text(R.string.reader_photo_desc)).assertExists()
        }
    }
}
