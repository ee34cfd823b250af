package app.aldebex.model

import kotlinx.serialization.Serializable

/** One page of a cursor-paged list; [nextCursor] is null on the last page. */
@Serializable
data class Page<T>(
    val items: List<T>,
    val nextCursor: String? = null,
)
