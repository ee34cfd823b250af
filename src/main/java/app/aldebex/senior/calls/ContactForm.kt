package app.aldebex.senior.calls

/** 連絡先編集フォームの状態。 */
data class ContactForm(
    val id: String? = null,  // null = 新規。
    val name: String = "",
    val relation: String = "",
    val phone: String = "",
    val emergency: Boolean = false,
    val photoPath: String? = null,
    val error: ContactError? = null,
    val confirmDelete: Int = 0,
    val loaded: Boolean = false  // 既存の連絡先を読み込み済み。
)
