/*
 * Screen state for one member: the link, its grants, and the loaded, revoke-confirmation and saved
 * flags.
 */
package app.aldebex.senior.circle

import app.aldebex.model.Grant
import app.aldebex.model.Link

data class MemberUi(
    val link: Link? = null,
    val grants: List<Grant> = emptyList(),
    val loaded: Boolean = false,
    val confirmRevoke: Boolean = false,
    val saved: Boolean = false,
)
