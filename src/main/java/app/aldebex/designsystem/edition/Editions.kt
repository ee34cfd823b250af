package app.aldebex.designsystem.edition

import app.aldebex.designsystem.R

/** The editions the app knows, looked up by the build's edition id. */
object Editions {
    /** The edition for Haj Reza, with its own logo. */
    val hajreza = Edition(
        id = "hajreza",
        seniorAddress = "حاج‌رضا",
        children = listOf(
            EditionChild("علی", "پسرم"),
            EditionChild("نجمه", "دخترم"),
            EditionChild("وحید", "پسرم"),
            EditionChild("نرگس", "دخترم"),
        ),
        logo = R.drawable.aldebex_edition_hajreza_logo,
        dedication = "ساخته شده با عشق، برای حاج‌رضا، از طرف فرزندانش",
    )

    private val all = listOf(hajreza)

    /** The edition with [id], or null for the generic build (an empty or unknown id). */
    fun byId(id: String): Edition? = all.firstOrNull { it.id == id }
}
