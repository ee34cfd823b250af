package app.aldebex.senior.voice

/** Which backend speaks a request. */
enum class SpeakSource {
    /**
     * Listed in the order pick() prefers them. CAPTIONS is also the initial value of current.
     */
    SERVER,
    PHONE,
    CAPTIONS,
}
