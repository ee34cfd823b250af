package app.aldebex.engine.voice

/**
 * The parser's reading of one utterance: what is asked ([intent]) with which details, how sure
 * the reading is (0..1), and what is still missing before it can be acted on.
 */
data class ActionProposal(
    val intent: Intent,
    val slots: Slots = Slots(),
    val confidence: Float,
    /** Set when a piece is missing or ambiguous; the proposal cannot run as it stands. */
    val needsClarification: Clarification? = null,
    /** The contacts the name could mean, when more than one. */
    val candidates: List<Candidate>? = null,
)
