package app.aldebex.senior.reader

import android.content.Context
import android.os.Build

object OcrEngines {
    // ABIs the native OCR library is built for; any other device gets an
    // engine that reports OCR as unavailable instead of loading the library.
    val NATIVE_ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86", "x86_64")

    /**
     * Any one matching ABI is enough to use the native engine. An empty ABI list falls through to
     * the unavailable engine.
     */
    fun create(
        context: Context,
        deviceAbis: Array<out String> = Build.SUPPORTED_ABIS.orEmpty(),
    ): OcrEngine =
        if (deviceAbis.any { it in NATIVE_ABIS }) {
            TesseractOcrEngine(OcrModelStore.create(context))
        } else {
            UnavailableOcrEngine
        }
}
