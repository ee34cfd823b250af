package app.aldebex.senior.core

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.aldebex.engine.text.PersianDigits

/** Whether a runtime permission is granted. */
fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Converts a phone number to Persian digits and wraps it in left-to-right bidi isolates, so it
 * keeps its reading order inside Persian text.
 */
fun phoneForDisplay(number: String): String {
    // U+2066 opens a left-to-right isolate and U+2069 closes it. They must stay paired, or the
    // isolate runs to the paragraph end.
    val lri = '\u2066'.toString()
    val pdi = '\u2069'.toString()
    return lri + PersianDigits.toPersian(number) + pdi
}
