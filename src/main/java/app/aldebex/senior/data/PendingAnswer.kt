package app.aldebex.senior.data

import kotlinx.serialization.Serializable

/**
 * 一条待处理的签到答复：提议类型、条目、标题、截止时间、已选答复和作答时刻。
 */
@Serializable
data class PendingAnswer(
    val kind: String,
    val itemId: String,
    val title: String,
    val dueAt: Long,
    val answer: String,
    val at: Long,
)
