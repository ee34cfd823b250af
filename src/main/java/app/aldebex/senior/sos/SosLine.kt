package app.aldebex.senior.sos

import android.content.Context
import androidx.annotation.StringRes

/** Строка статуса SOS: ресурс строки и необязательное имя-аргумент. */
data class SosLine(
    @StringRes val res: Int,
    // Если имя задано, оно подставляется в строку как аргумент.
    val name: String? = null,
) {
    /**
     * Without a name the string is read unformatted, so any placeholders stay literal.
     */
    fun text(context: Context): String = if (name != null) {
        context.getString(res, name)
    } else {
        context.getString(res)
    }
}
