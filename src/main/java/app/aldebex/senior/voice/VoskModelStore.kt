package app.aldebex.senior.voice

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The bundled Vosk Persian model's state on disk. [VERSION] names the model release; it keys
 * the on-disk directory and the install marker, so moving to a newer release installs it
 * beside the old one without touching it and removes the old files only after the new
 * install completes.
 */
class VoskModelStore(
    private val root: File,
    private val version: String = VERSION,
    private val files: List<ModelFile> = FILES,
    /** Opens a model file by its path relative to the model directory. */
    private val openAsset: (String) -> InputStream,
) {
    sealed interface State {
        data object NotInstalled : State

        /** Resumable: a per-file copy interrupted by process death restarts at the file. */
        data class Installing(val doneBytes: Long, val totalBytes: Long) : State

        data class Ready(val dir: File) : State

        data class Failed(val reason: String) : State
    }

    /**
     * Starts as NotInstalled even if the model is already on disk; only install() updates it.
     */
    private val _state = MutableStateFlow<State>(State.NotInstalled)

    val state: StateFlow<State> = _state.asStateFlow()

    /** The version-scoped model directory. */
    val dir: File
        get() = File(root, version)

    /** Presence of this completion marker is what [isComplete] trusts. */
    private val marker: File
        get() = File(dir, MARKER)

    /** Total bytes [install] copies. */
    val totalBytes: Long
        get() = files.sumOf { it.bytes }

    /** True when every file is present at its expected size AND the version marker matches. */
    fun isComplete(): Boolean =
        marker.isFile &&
            marker.readText().trim() == version &&
            files.all { with(File(dir, it.path)) { isFile && length() == it.bytes } }

    /**
     * Copies the bundled files (idempotent: files that are already intact are skipped, so a
     * retry after process death resumes) and writes the marker last. I/O and security errors
     * are converted into a [State.Failed] state instead of being thrown.
     */
    @Synchronized
    fun install(): State {
        // Fast path checks only the marker and file sizes, never hashes, so an installed model
        // costs no digest work here.
        if (isComplete()) return State.Ready(dir).also { _state.value = it }
        val result = try {
            // mkdirs() also returns false when the directory already exists, for example when it
            // was created concurrently, so the second isDirectory check keeps that case from
            // failing.
            if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) {
                throw IOException("cannot create the speech model directory")
            }
            // Dropping the marker first means a crash from here on leaves isComplete() false until
            // the whole loop and the marker write finish again.
            marker.delete()
            var done = 0L
            _state.value = State.Installing(done, totalBytes)
            for (file in files) {
                val target = File(dir, file.path)
                // Files that already pass the size and SHA-256 check are skipped, which is what
                // lets a retry resume instead of recopying about 100 MB.
                if (!isIntact(target, file)) copy(file, target)
                // Skipped files still count toward progress, so doneBytes always ends equal to
                // totalBytes.
                done += file.bytes
                _state.value = State.Installing(done, totalBytes)
            }
            // The marker lands last: only now does isComplete() report true.
            marker.writeText(version)
            // Other versions are removed only after this version's marker is written; an
            // interrupted upgrade therefore cannot delete the only usable model.
            root.listFiles()
                ?.filter { it.isDirectory && it.name != version }
                ?.forEach { it.deleteRecursively() }
            State.Ready(dir)
        } catch (e: IOException) {
            State.Failed(e.message ?: "io")
        } catch (e: SecurityException) {
            State.Failed(e.message ?: "security")
        }
        _state.value = result
        return result
    }

    private fun copy(file: ModelFile, target: File) {
        target.parentFile?.mkdirs()
        // Data goes to a ".part" sibling and is renamed into place only after verification, so the
        // target path never holds a partial or unverified copy.
        val temporary = File(target.parentFile, target.name + ".part")
        try {
            openAsset(file.path).use { input ->
                FileOutputStream(temporary).use { output -> input.copyTo(output, BUFFER_BYTES) }
            }
            // A bad copy throws before the existing target is touched.
            if (!isIntact(temporary, file)) {
                throw IOException("bundled speech model file ${file.path} is damaged")
            }
            // The old file is removed first because renameTo may refuse to overwrite an existing
            // target.
            if (target.exists() && !target.delete()) {
                throw IOException("cannot replace ${file.path}")
            }
            if (!temporary.renameTo(target)) throw IOException("cannot install ${file.path}")
        } finally {
            // After a successful rename the temporary no longer exists and this delete does
            // nothing; otherwise it removes leftovers.
            temporary.delete()
        }
    }

    private fun isIntact(file: File, expected: ModelFile): Boolean =
        file.isFile &&
            file.length() == expected.bytes &&
            sha256(file) == expected.sha256

    companion object {
        const val VERSION = "fa-0.42"

        /** The asset directory that holds the bundled model files. */
        const val ASSET_DIR = "vosk/$VERSION"

        private const val MARKER = "complete"
        /**
         * 262,144 bytes, used for both copying and hashing.
         */
        private const val BUFFER_BYTES = 1 shl 18

        /** The regular files of the model with their byte counts and SHA-256 digests. */
        val FILES: List<ModelFile> = listOf(
            ModelFile("README", 24L, "1f51538baada60b1c7251606e9a585763feb492a60b0b6451452a2e2bb437a7e"),
            ModelFile("am/final.mdl", 15_379_548L, "c58139052502c0d25d4d0776b0af0803b45f238a9a9473de9e7e93ce3e7024ee"),
            ModelFile("conf/mfcc.conf", 128L, "cdb0d516e5b8886092f1d840c628107703a65b571dc3b16b888a9a3978958b96"),
            ModelFile("conf/model.conf", 289L, "dd7178da0e99fdbe489816c1e9702c3daa28e02accacc2993e0becb7af33b80c"),
            ModelFile("graph/disambig_tid.int", 50L, "2da87a4d60dfea8bef8753bd65630715afa27957f62b6d906d594f77fffd7847"),
            ModelFile("graph/Gr.fst", 41_476_165L, "16ab80deb396ad47fd336de13172907b0a49ee6eac55448e991852cf33a42ff5"),
            ModelFile("graph/HCLr.fst", 33_718_634L, "c71ac432f72e441dd347bd8a60eab5ccf7c7ac5b450820786b7c0782ed93266d"),
            ModelFile("graph/phones/word_boundary.int", 1_266L, "c5fd3a8dab9153b230bce38e6f74bf5a3f267f12d3d6d851c02baba6e7e2fe21"),
            ModelFile("ivector/final.dubm", 168_048L, "f19193771899d47c87468be766e01c26e2f19032cc66232200e3ad8c4b58a5c7"),
            ModelFile("ivector/final.ie", 9_927_287L, "7aed9910c08888528f0082edd7c075753f396b47a50d24dea240379821beba34"),
            ModelFile("ivector/final.ie.id", 33L, "9c1d71c94fcf6a087e5388b55c7a969dc237f0d9bbb4c1344e51c9772a3fc36c"),
            ModelFile("ivector/final.mat", 44_975L, "40ef340c0379c934b66a328452c8265323ea76055fadaff2dd13f411068d82e4"),
            ModelFile("ivector/global_cmvn.stats", 1_083L, "583069988ab98ab0a21b74a62e09202c382335276489bf81216563e416b572e0"),
            ModelFile("ivector/online_cmvn.conf", 95L, "a2f3571754b64297cb7efb2e7ca3df61995c5a45fcbb97188f90613552bb2dfe"),
            ModelFile("ivector/splice.conf", 35L, "9f0c5f7c82d18eaf25d8bce470efa9f7741f88411fe428774bc0a9bb69a24756"),
        )

        /** Production store under `noBackupFilesDir`. Side-effect free: [install] copies on demand. */
        fun create(context: Context): VoskModelStore {
            // The application context keeps the asset-opening lambda from holding an activity.
            val app = context.applicationContext
            return VoskModelStore(
                root = File(app.noBackupFilesDir, "vosk"),
                openAsset = { app.assets.open("$ASSET_DIR/$it") },
            )
        }

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(BUFFER_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Lowercase hex, two characters per byte, so the 32-byte digest becomes the
            // 64-character form used in FILES.
            return digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }
    }
}
