package app.aldebex.senior.voice

import app.aldebex.senior.core.Speaker
import app.aldebex.senior.core.TtsEngine
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The whole voice behind one seam: each line is spoken by the server voice, the phone's voice, or shown
 * as captions only, as the picker decides. Lines already on disk play from the cache.
 */
class ManagedSpeaker(
  private val scope: CoroutineScope,
  private val phone: Speaker,
  private val relay: () -> SpeakRelay?,
  private val cache: PhraseCache?,
  private val player: AudioPlayer?,
  val picker: SourcePicker,
  private val serverAllowed: suspend () -> Boolean,
  private val focus: Focus = Focus.NONE,
  private val onSource: (SpeakSource) -> Unit = {},
  private val firstAudioMs: Long = FIRST_AUDIO_MS,
  private val io: CoroutineDispatcher = Dispatchers.IO,
  private val serverWaitMs: Long = SERVER_WAIT_MS,
  private val workingToneMs: Long = WORKING_TONE_MS,
  private val tone: (Earcon) -> Unit = {},
  private val beforeAudio: () -> Unit = {},
  private val cacheAllowed: suspend () -> Boolean = { false },
) : Speaker {

  /** Takes the audio output for a spoken line and gives it up when the line ends. */
  interface Focus {
    fun acquire()
    fun release()

    companion object { val NONE = object : Focus { override fun acquire() {}; override fun release() {} } }
  }

  /**
   * One spoken reply. It holds the audio focus while it plays and ends exactly once.
   */
  internal inner class Line(val id: Int, private val onDone: (() -> Unit)?) {
    /**
     * take() and give() flip this flag, so the focus is acquired and released at most once per
     * hold, whichever paths call them.
     */
    private val held = AtomicBoolean(false)
    @Volatile var finished = false
      private set

    fun take() {
      if (held.compareAndSet(false, true)) focus.acquire()
    }

    fun give() {
      if (held.compareAndSet(true, false)) focus.release()
    }

    /** The reply ends here. onDone runs exactly once, however many paths arrive, however late. */
    fun end() {
      // The check and the set happen together under the lock, so two racing callers cannot both
      // pass. onDone then runs outside the lock.
      synchronized(this) {
        if (finished) return
        finished = true
      }
      onDone?.invoke()
    }
  }

  @Volatile private var active: Line? = null

  private val lineIds = AtomicInteger()
  private var job: Job? = null
  @Volatile private var boost = false

  private val _available = MutableStateFlow(phone.available.value)
  override val available: StateFlow<Boolean> = _available.asStateFlow()
  override val engine: StateFlow<TtsEngine?> get() = phone.engine

  init {
    // The speaker counts as available when either the server or the phone's voice is.
    scope.launch { phone.available.collect { _available.value = serverOk || it } }
  }

  /** Whether the server can be reached; either it or the phone's voice makes the speaker available. */
  @Volatile private var serverOk = false

  fun refreshAvailable(serverOk: Boolean) { this.serverOk = serverOk; _available.value = serverOk || phone.available.value }

  override fun speak(text: String, rate: Float, onDone: (() -> Unit)?) {
    val line = Line(lineIds.incrementAndGet(), onDone)
    val previous = active
    active = line
    job?.cancel()

    // A newer line cuts the previous one off: stop its audio, drop its focus, end it.
    if (previous != null && !previous.finished) {
      player?.stop()
      phone.stop()
      previous.give()
      // The cut-off line ends in a new coroutine, so its onDone runs on the scope and not inside
      // this call.
      scope.launch { previous.end() }
    }

    if (!SpeechQueue.sayable(text)) {
      line.end() // nothing to say: the line ends at once
      return
    }
    job = scope.launch { say(line, text, rate) }
  }

  private suspend fun say(line: Line, text: String, rate: Float) {
    val chunks = Sentences.split(text, MAX_CHARS)
    // Phone availability is read once here and used for every fallback decision in this line.
    val phoneOk = phone.available.value
    val relay = this.relay()
    val cached = cachedLine(relay, text, chunks, rate)

    if (cached != null) {
      val (cparts, files) = cached
      VoiceLog.i("line=${line.id} len=${text.length} parts=${cparts.size} -> CACHE")
      // The files are already on disk, so each part is wrapped in a completed deferred.
      return playServer(line, cparts, { i -> CompletableDeferred(files[i]) }, phoneOk, rate)
    }

    // An unreadable gate counts as closed.
    val fetchable = if (relay != null) runCatching { serverAllowed() }.getOrDefault(false) else false
    // The gate reads may have outlasted this line; a newer line must not be spoken over.
    if (!isCurrent(line)) return

    val source = picker.pick(fetchable, phoneOk)
    VoiceLog.i("pick line=${line.id} len=${text.length} allowed=$fetchable phone=$phoneOk ${picker.describe()} -> $source")

    when (source) {
      // SERVER with no relay falls through to the captions below.
      SpeakSource.SERVER -> if (relay != null) return serverLine(line, relay, text, chunks, rate, phoneOk)
      SpeakSource.PHONE -> return speakOnPhone(line, text, rate)
      else -> Unit
    }

    // SERVER with no relay, or no source at all: captions only.
    VoiceLog.i("captions line=${line.id} why=${if (relay == null) "noServer" else "serverNotAllowed"}+noPhoneVoice")
    onSource(SpeakSource.CAPTIONS)
    line.end()
  }

  /**
   * Fetches the parts lazily, the next one while the current one plays, so each gap is covered by
   * buffered audio instead of a round trip.
   */
  private suspend fun serverLine(line: Line, relay: SpeakRelay, text: String, chunks: List<String>, rate: Float, phoneOk: Boolean) {
    val voice = voiceOf(relay)
    // This choice must match the one in cachedLine, or the cache keys would differ. A 45-character
    // text stays one trimmed part even if it has two sentences.
    val parts = if (text.length > SPLIT_MIN_CHARS && chunks.size >= 2) chunks else listOf(text.trim())
    val deferred = arrayOfNulls<Deferred<Got>>(parts.size)
    val get: (Int) -> Deferred<Got> = { i ->
      deferred[i] ?: scope.async(io) { fetchPart(line.id, i, relay, parts[i], rate, voice) }.also { deferred[i] = it }
    }
    playServer(line, parts, get, phoneOk, rate)
  }

  private suspend fun playServer(line: Line, parts: List<String>, part: (Int) -> Deferred<Got>, phoneOk: Boolean, rate: Float) {
    val audioPlayer = player
    // With no player, all parts are joined and spoken by the phone.
    if (audioPlayer == null) { speakOnPhone(line, parts.joinToString(" "), rate); return }

    val w = clockMs()

    val first = firstAudio(part(0), phoneOk)
    // The wait may have outlasted this line; a newer line must not be disturbed.
    if (!isCurrent(line)) return
    when (first) {
      is Got.Audio -> {
        VoiceLog.i("firstAudio line=${line.id} waitMs=${clockMs() - w} parts=${parts.size}")
        onSource(SpeakSource.SERVER)
        beforeAudio()
        line.take()
        var current: Got = first
        var i = 0
        while (true) {
          val audio = current as Got.Audio
          // The returned deferred is ignored here; calling part() only starts the fetch.
          if (i + 1 < parts.size) part(i + 1)        // start fetching the next part while this one plays

          val before = clockMs()
          VoiceLog.i("play line=${line.id} part=${i + 1}/${parts.size} fromCache=${audio.fromCache}")
          val ok = play(audioPlayer, audio.file)
          if (audio.key == null) runCatching { audio.file.delete() } // a temp file plays once and goes
          VoiceLog.i("played line=${line.id} part=${i + 1}/${parts.size} ok=$ok ms=${clockMs() - before}")
          if (!isCurrent(line)) return             // a newer line took over: no late audio, no release over it
          if (!ok) { playbackFailed(line, audio, parts.drop(i).joinToString(" "), rate, phoneOk); return }

          if (i + 1 >= parts.size) break
          // Each later part may wait up to serverWaitMs; a timeout counts as Slow.
          current = withTimeoutOrNull(serverWaitMs) { part(i + 1).await() } ?: Got.Slow("timeout_${serverWaitMs}ms")
          if (!isCurrent(line)) return             // a newer line took over while waiting for the part
          if (current !is Got.Audio) { failed(line, current, parts.drop(i + 1).joinToString(" "), rate, phoneOk); return }
          i++
        }
        line.give(); line.end()
      }
      else -> failed(line, first, parts.joinToString(" "), rate, phoneOk)
    }
  }

  /**
   * Waits for the first part. With a phone voice to fall back on, the wait is short; without one it lasts
   * up to serverWaitMs, and a working tone plays once it has gone on for workingToneMs.
   */
  private suspend fun firstAudio(d: Deferred<Got>, phoneOk: Boolean): Got {
    // A cached line arrives already completed and returns here, with no wait and no tone.
    if (d.isCompleted) return d.await()
    // 1500 ms by default, since the phone's voice can take over.
    if (phoneOk) return withTimeoutOrNull(firstAudioMs) { d.await() } ?: Got.Slow("timeout_${firstAudioMs}ms")
    // The tone plays only if the wait passes 700 ms. The finally cancels it, so it never sounds
    // after the wait has ended.
    val note = scope.launch { delay(workingToneMs); beep(Earcon.WORKING) }
    try { return withTimeoutOrNull(serverWaitMs) { d.await() } ?: Got.Slow("timeout_${serverWaitMs}ms") }
    finally { note.cancel() }
  }

  private fun failed(line: Line, got: Got, rest: String, rate: Float, phoneOk: Boolean) {
    // A slow answer with no phone voice to fall back on is not counted against the server.
    if (phoneOk || got is Got.Failed) serverFailed(line, got.why) else VoiceLog.i("serverSlow line=${line.id} why=${got.why} (no hold: the phone has no voice)")
    if (phoneOk) speakOnPhone(line, rest, rate) else unheard(line)
  }

  /**
   * A part's file would not play. If it came from the cache, the entry is dropped; the rest of the line
   * goes to the phone's voice, or to the error tone.
   */
  private suspend fun playbackFailed(line: Line, audio: Got.Audio, rest: String, rate: Float, phoneOk: Boolean) {
    VoiceLog.w("playFailed line=${line.id} fromCache=${audio.fromCache}")
    val key = audio.key
    // Dropping the entry keeps the same broken file from being served from the cache again.
    if (key != null && cache != null) withContext(io) { runCatching { cache.remove(key) } }
    if (!isCurrent(line)) return // a newer line took over: releasing now would hit its focus
    serverFailed(line, "playback")
    if (phoneOk) speakOnPhone(line, rest, rate) else unheard(line)
  }

  private fun serverFailed(line: Line, why: String) {
    picker.serverFailed()
    VoiceLog.i("serverFailed line=${line.id} reason=$why")
  }

  /**
   * Neither source could take this line. The text stays in captions and an error tone plays.
   */
  private fun unheard(line: Line) {
    VoiceLog.i("unheard line=${line.id} -> error tone")
    onSource(SpeakSource.CAPTIONS)
    beep(Earcon.ERROR)
    line.give(); line.end()
  }

  /** Plays one earcon; a failure in either step is ignored. */
  private fun beep(earcon: Earcon) {
    // Each step has its own runCatching, so a failure in beforeAudio does not skip the tone.
    runCatching { beforeAudio() }
    runCatching { tone(earcon) }
  }

  private suspend fun play(player: AudioPlayer, file: File): Boolean =
    suspendCancellableCoroutine { k -> player.play(file, VOLUME, boost) { ok -> if (k.isActive) k.resume(ok) } }

  private fun speakOnPhone(line: Line, text: String, rate: Float) {
    if (!phone.available.value) {
      // No phone voice: the line is shown as captions only.
      VoiceLog.i("captions line=${line.id} why=noPhoneVoice")
      onSource(SpeakSource.CAPTIONS)
      line.give(); line.end()
      return
    }
    VoiceLog.i("phone line=${line.id} len=${text.length}")
    onSource(SpeakSource.PHONE)
    runCatching { beforeAudio() }
    line.take()
    phone.speak(text, rate) { line.give(); line.end() }
  }

  private suspend fun voiceOf(relay: SpeakRelay): String? {
    val vid = relay.knownVoiceId() ?: runCatching { relay.voiceId() }.getOrNull() ?: return null
    cache?.let { c -> withContext(io) { runCatching { c.useVoice(vid) } } }
    return vid
  }

  /** Returns (parts, files) when every part is already on disk, else null. */
  private suspend fun cachedLine(relay: SpeakRelay?, text: String, chunks: List<String>, rate: Float):
      Pair<List<String>, List<Got.Audio>>? {
    val c = cache ?: return null
    if (player == null) return null

    // An unreadable gate counts as closed.
    if (!runCatching { cacheAllowed() }.getOrDefault(false)) return null

    return withContext(io) {
      // Only a voice id already known is used here; no server call is made to look it up.
      val voice = relay?.knownVoiceId() ?: return@withContext null
      val parts = if (text.length > SPLIT_MIN_CHARS && chunks.size >= 2) chunks else listOf(text.trim())
      val files = parts.map { p ->
        val key = c.key(p, rate, voice)
        // One missing part voids the whole hit, so a line plays fully from the cache or not from
        // it at all.
        Got.Audio(c.get(key) ?: return@withContext null, key, true)
      }
      parts to files
    }
  }

  /**
   * Fetches one part: from the cache when it is there, else from the server, storing the answer in the
   * cache when a key is known and in a temp file otherwise.
   */
  private suspend fun fetchPart(lineId: Int, index: Int, relay: SpeakRelay, text: String, rate: Float, voice: String?): Got {
    // The key is null with no voice id or no cache, and the answer then goes to a temp file.
    val key = voice?.let { cache?.key(text, rate, it) }
    return try {
      val hit = key?.let { cache?.get(it) }
      when {
        hit != null -> Got.Audio(hit, key, fromCache = true)
        else -> {
          val t = clockMs()
          // Text is capped at MAX_CHARS, 400 characters, before it is sent.
          when (val answer = relay.fetch(text.take(MAX_CHARS), rate)) {
            is SpeakAnswer.Audio -> {
              val file = if (key != null && cache != null) cache.put(key, answer.bytes) else {
                File.createTempFile("line", ".ogg").apply { writeBytes(answer.bytes); deleteOnExit() }
              }
              VoiceLog.i("server line=$lineId part=${index + 1} len=${text.length} fetchMs=${clockMs() - t} bytes=${answer.bytes.size} result=ok")
              Got.Audio(file!!, key, fromCache = false)
            }
            is SpeakAnswer.Slow -> Got.Slow(answer.why).also { VoiceLog.i("server line=$lineId part=${index + 1} len=${text.length} fetchMs=${clockMs() - t} result=slow:${answer.why}") }
            is SpeakAnswer.Failed -> Got.Failed(answer.why).also { VoiceLog.i("server line=$lineId part=${index + 1} len=${text.length} fetchMs=${clockMs() - t} result=failed:${answer.why}") }
          }
        }
      }
    } catch (e: CancellationException) { throw e }
      // Any other fault becomes a failed part.
      catch (e: Exception) { Got.Failed("exception:${e::class.java.simpleName}") }
  }

  /**
   * Warms the cache for lines likely spoken next. Stops at the first line the server cannot voice.
   */
  suspend fun prefetch(lines: List<String>, rate: Float) {
    val relay = this.relay() ?: return
    val c = cache ?: return
    if (!runCatching { serverAllowed() }.getOrDefault(false)) return
    val voice = relay.knownVoiceId() ?: runCatching { relay.voiceId() }.getOrNull() ?: return
    withContext(io) { c.useVoice(voice) }
    // distinct() keeps a repeated line from being fetched twice.
    for (text in lines.distinct()) {
      // The parts are chosen as in serverLine, so the keys match the ones speaking looks up.
      val chunks = Sentences.split(text, MAX_CHARS)
      val parts = if (text.length > SPLIT_MIN_CHARS && chunks.size >= 2) chunks else listOf(text.trim())
      for (p in parts) {
        val key = c.key(p, rate, voice)
        if (c.get(key) != null) continue
        // A null answer or an exception ends the whole warm-up, not just this line.
        val bytes = runCatching { relay.speak(p.take(MAX_CHARS), rate) }.getOrNull() ?: return
        withContext(io) { c.put(key, bytes) }
      }
    }
  }

  override fun stop() {
    // Bumping the counter makes any line still in flight see itself as stale at its next check, so
    // it neither plays nor releases focus.
    lineIds.incrementAndGet()
    job?.cancel(); job = null
    player?.stop()
    phone.stop()
    val a = active; active = null
    // Focus is released first. end() runs later on the scope, and only if the line has not already
    // ended.
    if (a != null) { a.give(); if (!a.finished) scope.launch { a.end() } }
  }

  override fun setBoost(on: Boolean) { boost = on; phone.setBoost(on) }

  override fun engines(): List<TtsEngine> = phone.engines()
  override fun chooseEngine(packageName: String) = phone.chooseEngine(packageName)

  // Both speak() and stop() bump the counter, so a line is current only while no newer line and no
  // stop has come since it began. A stop leaves no line current even though nothing replaces it.
  private fun isCurrent(line: Line): Boolean = lineIds.get() == line.id

  // This is a monotonic clock in milliseconds, used only for measuring waits.
  private fun clockMs(): Long = System.nanoTime() / 1_000_000

  /**
   * One synthesized part, or why there is none. `key` names the cache entry the file belongs to, if any.
   */
  private sealed class Got(val why: String) {
    class Audio(val file: File, val key: String?, val fromCache: Boolean) : Got("audio")
    // The server refused the part.
    class Failed(why: String) : Got(why)
    // No answer in time.
    class Slow(why: String) : Got(why)
  }

  companion object {
    /**
     * The wait for the first part when the phone's voice can take over.
     */
    const val FIRST_AUDIO_MS = 1500L

    // The longest a line waits on a server part that has not answered.
    const val SERVER_WAIT_MS = 9000L

    // How long the first part may be awaited before the working tone plays.
    const val WORKING_TONE_MS = 700L

    const val MAX_CHARS = 400
    const val SPLIT_MIN_CHARS = 60
    const val VOLUME = 1f
  }

}
