package app.aldebex.engine.voice

/** A question to ask before acting, with the [candidates] to pick from when there is a choice. */
data class Clarification(
    val kind: ClarificationKind,
    val question: String,
    val candidates: List<Candidate> = emptyList(),
)

enum class ClarificationKind {
    /** The person is unclear: several contacts match, or none does. */
    WHICH_CONTACT,
    /** A reminder without a time. */
    MISSING_TIME,
    /** Words were heard but mean nothing the app does. */
    NOT_UNDERSTOOD,
    /** Nothing was heard. */
    NOT_HEARD,
}
