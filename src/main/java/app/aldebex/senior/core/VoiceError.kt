package app.aldebex.senior.core

/**
 * Why voice input ended without a result.
 */
enum class VoiceError {
    NO_MATCH,
    NO_PERMISSION,
    UNAVAILABLE,
    NETWORK,
    BUSY,
    /**
     * OTHER covers every failure not named above.
     */
    OTHER,
}
