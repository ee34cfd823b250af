package app.aldebex.senior.voice

import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicReference

import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model

/**
 * Owns one loaded Vosk [Model].
 *
 * A failed load in [prepare] returns `false` with the reason in [failure] instead of throwing.
 */
class VoskEngine(private val store: VoskModelStore) {
  /**
   * Atomic, so model() can read without taking the lock that prepare() holds.
   */
  private val loaded = AtomicReference<Model?>(null)
  /** Why the last [prepare] failed. Null after a success. */
  @Volatile var failure: String? = null
    private set

  /** The loaded model, or null if not ready. */
  fun model(): Model? = loaded.get()

  /**
   * Makes the model ready: install it, lower the native log level, and load it once.
   *
   * @return true if a model is loaded and usable.
   */
  @Synchronized
  @Throws(NoSuchAlgorithmException::class)
  fun prepare(): Boolean {
    // Already loaded: don't load it again.
    if (loaded.get() != null) return true
    val state = store.install()
    // Any state other than Ready is stored as the failure text and nothing is loaded.
    val dir = (state as? VoskModelStore.State.Ready)?.dir ?: run {
      failure = state.toString()
      return false
    }
    return runCatching {
      // Keep Vosk's native logging to warnings and errors.
      LibVosk.setLogLevel(LogLevel.WARNINGS)
      // If the Model constructor throws, nothing is stored, so the next prepare() tries the
      // install and load again.
      loaded.set(Model(dir.absolutePath))
      failure = null
    }.fold(
      onSuccess  = { true },
      onFailure = { failure = "${it.javaClass.simpleName}: ${it.message}"; false },
    )
  }
}
