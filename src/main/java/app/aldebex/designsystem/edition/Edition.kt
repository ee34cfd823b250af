package app.aldebex.designsystem.edition

import androidx.annotation.DrawableRes

/** A child of the senior an edition is made for, with their [relation] as the senior says it. */
data class EditionChild(val name: String, val relation: String)

/**
 * A personal edition of the app, made for one senior: how the app addresses them
 * ([seniorAddress]), their [children], the [logo] and the [dedication] the settings page shows.
 */
data class Edition(
    val id: String,
    val seniorAddress: String,
    val children: List<EditionChild>,
    @DrawableRes val logo: Int,
    val dedication: String,
) {
    /** The child called [name], or null. */
    fun child(name: String): EditionChild? = children.firstOrNull { it.name == name }
}
