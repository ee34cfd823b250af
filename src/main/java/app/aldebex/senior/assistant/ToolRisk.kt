package app.aldebex.senior.assistant

/** Risk tiers for assistant tools. */
enum class ToolRisk {
    /**
     * Declaration order sets ordinals; reordering changes any ordinal-based comparison.
     */
    R0,
    R1,
    R2,
    SOS,
    NEVER,
}
