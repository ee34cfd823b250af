package app.aldebex.senior.circle

import app.aldebex.model.Link
import app.aldebex.model.LinkStatus

/**
 * Several members can share a name. A name is shown with the relation alongside only when another
 * active member in the circle has the same name.
 */
object MemberNames {

    /** memberId → what to display for the senior's card. */
    fun labels(links: List<Link>): Map<String, String> {
        // Only active links are labelled, so other links get no entry in the map.
        val active = links.filter { it.status == LinkStatus.ACTIVE }
        // A name counts as shared only across different memberIds, so one member with several
        // links keeps the plain name.
        val duplicated = active
            .groupBy { it.memberName.trim() }
            .filterValues { group -> group.map { it.memberId }.distinct().size > 1 }
            .keys
        return active.associate { link ->
            val name = link.memberName.trim()
            // A blank relation leaves the plain name even when it is shared.
            val label = if (name in duplicated && link.relationLabel.isNotBlank()) {
                "$name (${link.relationLabel.trim()})"
            } else name
            link.memberId to label
        }
    }
}
