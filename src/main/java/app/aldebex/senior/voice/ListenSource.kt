/*
 * Names the four listening sources, one of them NONE.
 */
package app.aldebex.senior.voice

enum class ListenSource { VOSK_AND_SERVER, VOSK, SYSTEM, NONE }
