package app.aldebex.senior.reader

/**
 * Where the passage reader is, as a closed set, so the screen has to
 * handle every case.
 */
sealed interface ReaderState {

    /** Setting up before the camera comes on. */
    data object Preparing : ReaderState

    /**
     * The camera is coming up. [captureFailed] is set when taking the
     * photo failed.
     */
    data class Camera(val captureFailed: Boolean = false) : ReaderState

    /** The camera is on — waiting for the senior to take the photo. */
    data object Capturing : ReaderState

    /** The photo is being read. */
    data object Reading : ReaderState

    /** The text was read: its sentences, and which one is being spoken. */
    data class Read(
        val sentences: List<String>,
        /** Index of the sentence being read aloud, or null when silent. */
        val speaking: Int? = null,
    ) : ReaderState

    /** The reading failed. */
    data object Failed : ReaderState

    /** The photo had nothing readable — a warm line, not an error. */
    data object NothingReadable : ReaderState

    /** Passage reading is off; this screen is only the magnifier. */
    data object MagnifierOnly : ReaderState
}
