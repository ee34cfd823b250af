package app.aldebex.senior.data

import kotlinx.serialization.Serializable

/**
 * 一条待处理的 SOS：客户端 id、触发方式和截止时间。
 */
@Serializable
data class PendingSos(
    val clientId: String,
    val trigger: String,
    val deadlineAt: Long,
)
