package app.aldebex.senior.voice

import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * On-disk cache of rendered phrase audio (.ogg), keyed by a hash of voice, rate and text.
 * Entries expire after [maxAgeMs] since they were written; the cache is trimmed to [maxBytes]
 * by evicting the least recently used files first.
 */
class PhraseCache(
    private val dir: File,
    private val maxBytes: Long = MAX_BYTES,
    private val maxAgeMs: Long = MAX_AGE_MS,
) {
    /**
     * Created up front, so listFiles returns a listing and writes have a directory to go into.
     */
    init {
        dir.mkdirs()
    }

    /** The SHA-256 hex key of one rendered phrase for [voiceId], [rate] (to two decimals) and [text]. */
    fun key(text: String, rate: Float, voiceId: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Locale.ROOT keeps the separator as '.': 1.0f gives "1.00" in every locale, and 1.001f
        // gives the same key.
        val rateQ = "%.2f".format(Locale.ROOT, rate)   // quantised -> stable key for the same rate
        val bytes = (voiceId + "|" + rateQ + "|" + text).toByteArray(Charsets.UTF_8)
        return md.digest(bytes).joinToString("") { "%02x".format(it) }
    }

    /** The cached .ogg file for [key], or null on a miss, an empty file or an expired entry.
     *  A hit stamps recency for LRU eviction. */
    @Synchronized
    fun get(key: String): File? {
        val f = File(dir, "$key.ogg")
        if (!f.isFile || f.length() <= 0) return null
        // Age is judged by the write time in the .t file, falling back to the file's modification time.
        val written = (File(dir, "$key.t").takeIf { it.isFile }?.readText()?.toLongOrNull()) ?: f.lastModified()
        // An expired entry is deleted on read, not only by trim.
        if (System.currentTimeMillis() - written > maxAgeMs) { f.delete(); File(dir, "$key.t").delete(); return null }
        f.setLastModified(System.currentTimeMillis())
        return f
    }

    /** Stores the audio for [key], records its write time and trims the cache. */
    @Synchronized
    fun put(key: String, audio: ByteArray): File {
        val out = File(dir, "$key.ogg")
        val tmp = File(dir, "$key.part")
        // Written to .part first, so a partial write never shows up as a .ogg hit.
        tmp.writeBytes(audio)                          // write tmp, then rename
        // renameTo onto an existing file behaves differently across platforms, so the target is
        // removed first.
        if (out.exists()) out.delete()
        tmp.renameTo(out)
        File(dir, "$key.t").writeText(System.currentTimeMillis().toString())   // write time for expiry
        // The new file has the newest lastModified, so trim evicts it last.
        trim()
        return out
    }

    /** Current cache size in bytes. */
    @Synchronized
    fun size(): Long = dir.listFiles()?.sumOf { it.length() } ?: 0L

    /** Drops one phrase's audio and timestamp. */
    @Synchronized
    fun remove(key: String) { File(dir, "$key.ogg").delete(); File(dir, "$key.t").delete() }

    /** The voice the cache was last filled for, or null if never stamped. */
    @Synchronized fun storedVoice(): String? = File(dir, VOICE_FILE).takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }

    /** Stamps [voiceId] as the cache's current voice. If it differs from the stored one, deletes every
     *  other cached file and returns true only when a voice was already stamped and files were dropped.
     *  Returns false when unchanged. */
    @Synchronized fun useVoice(voiceId: String): Boolean {
        val marker = File(dir, VOICE_FILE)
        val prev = if (marker.isFile) marker.readText() else null
        if (prev == voiceId) return false
        // Everything except the marker goes, including .t and .part files.
        val before = dir.listFiles()?.filter { it.isFile && it.name != VOICE_FILE } ?: emptyList()
        before.forEach { it.delete() }
        marker.writeText(voiceId)
        // The first stamp on a directory returns false even if it deleted files.
        return prev != null && before.isNotEmpty()
    }

    /** Evict least-recently-used audio files until the cache is back under [maxBytes]. */
    private fun trim() {
        val files = dir.listFiles()?.filter { it.isFile && it.name.endsWith(".ogg") }
            ?.sortedBy { it.lastModified() } ?: return   // oldest first
        var total = files.sumOf { it.length() }
        for (f in files) {
            // Example: with the 30 MiB default, eviction stops once the .ogg total is at or under
            // 31,457,280 bytes.
            if (total <= maxBytes) break
            total -= f.length()
            f.delete()
            File(dir, f.nameWithoutExtension + ".t").delete()   // and its write-time file
        }
    }

    companion object {
        const val MAX_BYTES: Long = 30L * 1024 * 1024
        /**
         * 7 days = 604,800,000 ms.
         */
        const val MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000
        // Marks which voice the cached audio belongs to.
        const val VOICE_FILE = "voice.id"
    }
}
