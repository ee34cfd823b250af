package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

/** 服薬画面の目的地。 */
@Serializable data object MedsRoute
