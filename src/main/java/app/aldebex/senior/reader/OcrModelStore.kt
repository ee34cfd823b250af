package app.aldebex.senior.reader

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

/**
 * Installs the bundled Tesseract language data from the APK assets to a
 * directory Tesseract can read.
 *
 * First use copies the models out; every later call verifies size and digest
 * and returns immediately. Failure is an [IOException] that names the problem
 * without including paths.
 */
class OcrModelStore(
    val dataPath: File,
    private val models: List<OcrModel> = BUNDLED,
    private val openAsset: (String) -> InputStream,
) {
    /**
     * Tesseract is given dataPath, the parent, and reads models from this subdirectory.
     */
    private val tessdata: File get() = File(dataPath, "tessdata")

    /** Language codes joined for the Tesseract engine, e.g. `fas+eng`. */
    val languages: String get() = models.joinToString("+") { model -> model.language }

    val totalBytes: Long get() = models.sumOf { it.bytes }

    /** Copies and verifies the models if needed and returns the data path.
     * Safe to call repeatedly and from any thread; a copy in progress finishes
     * under the lock before another caller starts one.
     * @throws IOException if the directory or a model cannot be written, or a
     * bundled model is damaged.
     */
    @Synchronized
    fun ensureInstalled(): File {
        // The lock is per instance, so two stores on one directory are not serialized. mkdirs()
        // also returns false when another caller created the directory first, which is why it is
        // rechecked.
        if (!tessdata.isDirectory && !tessdata.mkdirs() && !tessdata.isDirectory) {
            throw IOException("cannot create OCR data directory")
        }
        for (model in models) {
            val destination = File(tessdata, model.fileName)
            // The check reads and hashes the whole file on every call, not only on the first.
            if (isIntact(destination, model)) continue
            // Copy into a sibling then rename, so an interrupted copy can never
            // leave a truncated file in place of a good one.
            val staging = File(tessdata, "${model.fileName}.part")
            try {
                openAsset(model.fileName).use { input ->
                    FileOutputStream(staging).use { output -> input.copyTo(output) }
                }
                if (!isIntact(staging, model)) {
                    throw IOException("bundled OCR model ${model.language} is damaged")
                }
                // If the delete succeeds but the rename then fails, no model is left. The next
                // call copies it again.
                if (destination.exists() && !destination.delete()) {
                    throw IOException("cannot replace OCR model ${model.language}")
                }
                if (!staging.renameTo(destination)) {
                    throw IOException("cannot install OCR model ${model.language}")
                }
            } finally {
                // This runs on every path. After a successful rename there is nothing left to
                // delete.
                staging.delete()
            }
        }
        return dataPath
    }

    private fun isIntact(
        file: File,
        model: OcrModel,
    ): Boolean = file.isFile && file.length() == model.bytes && sha256(file) == model.sha256

    companion object {
        const val ASSET_DIR = "tessdata"

        /**
         * The size in bytes and the lowercase hex digest must both match the asset exactly.
         */
        val FAS = OcrModel("fas", 431_500L, "db1c0a91208aff00d3cf1ed2c1d23f76419afd5f024688b4f71adc3f2ce4a505")
        val ENG = OcrModel("eng", 4_113_088L, "7d4322bd2a7749724879683fc3912cb542f19906c83bcc1a52132556427170b2")

        /** Persian first, then English; the languages string keeps this order. */
        val BUNDLED = listOf(FAS, ENG)

        fun create(context: Context): OcrModelStore {
            val app = context.applicationContext
            return OcrModelStore(
                dataPath = File(app.noBackupFilesDir, "ocr"),
                openAsset = { name -> app.assets.open("$ASSET_DIR/$name") },
            )
        }

        fun sha256(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The output is lowercase hex, two characters per byte even for negative bytes,
            // matching the pinned digests.
            return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        }
    }
}
