package app.aldebex.senior.family

/** One changed item, with optional [details]. */
data class ProposalLine(val text: String, val details: List<String> = emptyList())
