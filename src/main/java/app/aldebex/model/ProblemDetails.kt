package app.aldebex.model

import kotlinx.serialization.Serializable

/**
 * An error answer of the backend (`application/problem+json`), or one the client makes up for
 * a failure of its own. [code] is the machine-readable reason callers branch on.
 */
@Serializable
data class ProblemDetails(
    val status: Int,
    val code: String,
    val title: String = "",
    val detail: String? = null,
) {
    companion object {
        /** A problem built on the client, e.g. for an undecodable 2xx or a local size check. */
        fun of(status: Int, code: String, title: String, detail: String? = null): ProblemDetails =
            ProblemDetails(status = status, code = code, title = title, detail = detail)
    }
}
