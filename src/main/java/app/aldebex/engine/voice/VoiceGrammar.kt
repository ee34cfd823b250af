package app.aldebex.engine.voice

import app.aldebex.model.Contact

/**
 * The sentences a grammar recogniser listens for: the fixed commands [IntentParser] reads, plus
 * calling and messaging each contact by name and alias.
 */
object VoiceGrammar {

    private val FIXED = listOf(
        "ساعت چنده", "امروز چندمه", "امروز چه برنامه‌ای دارم", "پیام‌هام رو بخون", "برام بخون",
        "خانه", "برگرد", "داروها", "پیام‌ها", "تماس", "برنامه امروز", "تنظیمات", "خانواده",
        "داروم رو خوردم", "خوردم", "بعدا", "ده دقیقه دیگه", "یادم نیست",
        "بله", "آره", "نه", "نخیر", "لغو", "ولش کن",
        "تکرار کن", "بلندتر", "آهسته‌تر", "تندتر", "بسه", "چی بگم", "کمک", "اورژانس",
        "جواب بده", "قطع کن", "رد کن", "بهش زنگ بزن", "بهش بگو", "همونو بفرست",
    )

    /** [FIXED] and, per contact name or alias, "به … زنگ بزن", "… رو بگیر", "به … بگو", "به … پیام بده". */
    fun phrases(contacts: List<Contact>): List<String> {
        val names = contacts.flatMap { listOf(it.name) + it.aliases }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        return FIXED + names.flatMap { n -> listOf("به $n زنگ بزن", "$n رو بگیر", "به $n بگو", "به $n پیام بده") }
    }
}
