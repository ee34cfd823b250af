package app.aldebex.senior.family

import java.io.File

/** Records a spoken reply. */
interface ReplyRecorder {
    fun start(): Boolean
    /**
     * Pairs the take's file with a Long, as ReplyUi holds takePath and takeMs.
     */
    fun stop(): Pair<File, Long>?
    fun discard()
}
