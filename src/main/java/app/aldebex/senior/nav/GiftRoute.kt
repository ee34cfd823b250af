/*
 * Serializable route whose optional code defaults to null, so callers may omit it.
 */
package app.aldebex.senior.nav

import kotlinx.serialization.Serializable

@Serializable data class GiftRoute(val code: String? = null)
