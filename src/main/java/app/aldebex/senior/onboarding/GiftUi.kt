package app.aldebex.senior.onboarding

import app.aldebex.model.Grant
import app.aldebex.model.SetupPackPreview

/**
 * UI-состояние раздела «Настроено близкими».
 */
data class GiftUi(
    val code: String = "",
    val loading: Boolean = false,
    /** Превью упаковки подарка. */
    val preview: SetupPackPreview? = null,
    /** Принять ли связь вместе с упаковкой. */
    val acceptLink: Boolean = true,
    /** Действующие связи. */
    val grants: List<Grant> = emptyList(),
    val error: GiftError? = null,
    /** Упаковка применена. */
    val configured: Boolean = false,
)
