package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

/** 薬の追加/編集画面の目的地（id は省略可）。 */
@Serializable
data class MedEditRoute(val id: String? = null)
