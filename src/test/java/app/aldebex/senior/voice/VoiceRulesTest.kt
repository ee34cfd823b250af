package app.aldebex.senior.voice

import app.aldebex.senior.core.Heard
import app.aldebex.senior.core.Speaker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class VoiceRulesTest {

    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun voskReadingsAreChosenGrammarFirstThenFreeThenServer() {
        // Vosk's own JSON: a grammar result with word confidences, a free one with alternatives.
        val sure = VoskVoiceInput.grammarResult("""{"result":[{"conf":1.0,"word":"ساعت"},{"conf":0.9,"word":"چنده"}],"text":"ساعت چنده"}""")
        val unk = VoskVoiceInput.grammarResult("""{"result":[{"conf":1.0,"word":"به"},{"conf":0.6,"word":"[unk]"}],"text":"به [unk]"}""")
        val free = VoskVoiceInput.freeResults("""{"alternatives":[{"confidence":210.5,"text":"به سارا زنگ بزن"},{"confidence":190.1,"text":"به سارا زنگ بزنم"},{"confidence":150.0,"text":""}]}""")
        assertEquals(0.95f, sure.confidence!!, 0.001f)
        assertTrue(unk.hasUnknown)
        assertEquals(listOf("به سارا زنگ بزن", "به سارا زنگ بزنم"), free.map { it.text })

        val grammarWins = TranscriptChooser.local(sure, free)!!
        assertEquals("ساعت چنده" to Heard.Source.GRAMMAR, grammarWins.text to grammarWins.source)
        // A grammar reading with [unk] never beats free speech, nor becomes an alternative.
        val freeWins = TranscriptChooser.local(unk, free)!!
        assertEquals("به سارا زنگ بزن" to Heard.Source.FREE, freeWins.text to freeWins.source)
        assertEquals(listOf("به سارا زنگ بزنم"), freeWins.alternatives)
        // A middling grammar reading still beats free speech; a low one does not.
        assertEquals(Heard.Source.GRAMMAR, TranscriptChooser.local(RecognizerResult("بله", 0.6f), free)!!.source)
        assertEquals(Heard.Source.FREE, TranscriptChooser.local(RecognizerResult("بله", 0.3f), free)!!.source)
        assertNull(TranscriptChooser.local(VoskVoiceInput.grammarResult("""{"text":"[unk]"}"""), emptyList()))

        // The server's text wins; the local readings become its alternatives.
        val server = TranscriptChooser.withServer(freeWins, " به سارا پیام بده ")!!
        assertEquals("به سارا پیام بده" to Heard.Source.SERVER, server.text to server.source)
        assertEquals(listOf("به سارا زنگ بزن", "به سارا زنگ بزنم"), server.alternatives)
        assertEquals(freeWins, TranscriptChooser.withServer(freeWins, "  "))
    }

    @Test
    fun choiceIsTakenByWordsPositionOrUniqueNameOnly() {
        val choices = listOf("سارا", "سارا جان", "علی")
        assertEquals(1, ChoiceMatcher.match(choices, "سارا جان"))
        assertEquals(1, ChoiceMatcher.match(choices, "دومی"))
        assertEquals(2, ChoiceMatcher.match(choices, "علی رو"))
        // "سارا" is inside two options' names: no guess. A fourth position does not exist.
        assertNull(ChoiceMatcher.match(choices.drop(1) + "سارا خانم", "سارا"))
        assertNull(ChoiceMatcher.match(listOf("علی", "رضا"), "سومی"))
        assertNull(ChoiceMatcher.match(choices, " "))
    }

    @Test
    fun phraseCacheEvictsLeastRecentlyUsedAndDropsOtherVoices() {
        val cache = PhraseCache(tmp.newFolder("lines"), maxBytes = 250)
        // The key is stable for the same rate to two decimals and differs per voice.
        assertEquals(cache.key("سلام", 1.0f, "v1"), cache.key("سلام", 1.001f, "v1"))
        assertTrue(cache.key("سلام", 1.0f, "v1") != cache.key("سلام", 1.0f, "v2"))

        assertEquals(false, cache.useVoice("v1"))
        val a = cache.put("a", ByteArray(100)).apply { setLastModified(1_000) }
        cache.put("b", ByteArray(100)).setLastModified(2_000)
        // Reading "a" makes it the most recent, so "b" goes when "c" overflows the cap.
        assertNotNull(cache.get("a"))
        cache.put("c", ByteArray(100))
        assertNull(cache.get("b"))
        assertEquals(a, cache.get("a"))
        assertNotNull(cache.get("c"))

        // Another voice empties the cache.
        assertTrue(cache.useVoice("v2"))
        assertNull(cache.get("a"))
        assertEquals(false, cache.useVoice("v2"))
    }

    @Test
    fun aLineCutWhileItsVoiceIsChosenEndsUnspokenAndLeavesThePhoneToTheNewerOne() = runBlocking {
        val said = mutableListOf<String>()
        val phone = object : Speaker {
            override val available = MutableStateFlow(true)
            override fun speak(text: String, rate: Float, onDone: (() -> Unit)?) { said += text; onDone?.invoke() }
            override fun stop() {}
        }
        val relay = object : SpeakRelay {
            override suspend fun speak(text: String, rate: Float): ByteArray? = null
            override suspend fun voiceId(): String? = null
        }
        // Whether the server voice is allowed is read on disk: both lines wait for it.
        val gate = CompletableDeferred<Boolean>()
        val speaker = ManagedSpeaker(CoroutineScope(Dispatchers.Unconfined), phone, { relay }, null, null, SourcePicker({ 0L }), { gate.await() })
        var labelEnded = false
        speaker.speak("خواندن این جمله", 0.9f) { labelEnded = true }
        speaker.speak("قرص فشار را ساعت ۱۰ بخورید.", 0.9f)
        gate.complete(false)
        assertTrue(labelEnded)
        assertEquals(listOf("قرص فشار را ساعت ۱۰ بخورید."), said)
    }
}
