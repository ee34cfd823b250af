/*
 * Contract for playing a local audio file and reporting completion.
 */
package app.aldebex.senior.voice

import java.io.File

// ローカル音声の再生。終了時に onDone(completed) が呼ばれる
interface AudioPlayer {
    fun play(file: File, volume: Float, boost: Boolean, onDone: (completed: Boolean) -> Unit)
    fun stop()
}
