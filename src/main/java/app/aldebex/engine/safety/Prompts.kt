package app.aldebex.engine.safety

import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.AddressForm

/** The safety gate's spoken lines; those that address the person follow [AddressForm]. */
object Prompts {

    /** The second question of a double confirmation. */
    fun areYouSure(form: AddressForm): String =
        if (form == AddressForm.TO) "مطمئنی؟" else "مطمئن هستید؟"

    /** The SOS countdown cue: help is called in [seconds] unless the person says no. */
    fun sos(seconds: Int, form: AddressForm): String {
        val exit = if (form == AddressForm.TO) "برای لغو بگو نه." else "برای لغو بگویید نه."
        return "تا ${PersianDigits.toPersian(seconds)} ثانیهٔ دیگر کمک خبر می‌شود. $exit"
    }

    /** The announcement a call's cancel window follows; [who] is a name or a number. */
    internal fun calling(who: String): String = "دارم به $who زنگ می‌زنم."

    /** The read-back of a message to [name]; without a [body] the composer is opened empty. */
    internal fun message(name: String, body: String?): String =
        if (body.isNullOrBlank()) "برای $name پیام بنویسم؟" else "به $name بگم «$body»؟"

    /** The read-back of a reminder at [atText] for [body]. */
    internal fun reminder(atText: String, body: String?): String =
        if (body.isNullOrBlank()) "$atText یادآوری کنم؟" else "$atText یادآوری کنم «$body»؟"

    internal fun notUnderstood(form: AddressForm): String =
        if (form == AddressForm.TO) "متوجه نشدم. دوباره بگو." else "متوجه نشدم. دوباره بگویید."

    internal fun moduleOff(): String = "این بخش روشن نیست."

    internal fun noSuchApp(label: String): String = "برنامهٔ «$label» روی این گوشی نیست."
}
