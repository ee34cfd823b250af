package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

/** メンバー画面の目的地（linkId で指定）。 */
@Serializable
data class MemberRoute(val linkId: String)
