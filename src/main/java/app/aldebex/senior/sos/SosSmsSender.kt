package app.aldebex.senior.sos

/**
 * Отправка SOS-SMS на указанные номера. Возвращает, удалась ли отправка.
 */
fun interface SosSmsSender {
    /**
     * One Boolean covers all numbers, with no result per number.
     */
    suspend fun send(numbers: List<String>, body: String): Boolean
}
