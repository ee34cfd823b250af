package app.aldebex.senior.onboarding

/** Why entering a gift code failed. */
enum class GiftError {
    /**
     * Carries no data; each failure reason is one constant.
     */
    NOT_FOUND,
    EXPIRED,
    USED,
    OFFLINE,
    LOCKED,
    GENERIC,
}
