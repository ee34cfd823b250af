package app.aldebex.senior.messages

import androidx.annotation.StringRes

/** UI state for the message screen. */
data class MessageUi(
    val toId: String? = null,
    val text: String = "",
    val listening: Boolean = false,
    val partial: String? = null,
    /** Awaiting confirmation: 0 = draft, 1 = first yes asked, 2 = second yes asked. */
    val confirmStep: Int = 0,
    @StringRes val notice: Int? = null,
    val voiceAvailable: Boolean = true,
)
