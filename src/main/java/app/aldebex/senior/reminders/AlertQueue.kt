/*
 * Keeps one item on screen and a FIFO of waiting items, comparing items only by the string keyOf
 * returns. offer either shows an item at once or queues it, next promotes the head of the queue,
 * and close drops queued entries for a key. After close returns true the caller must call next,
 * since close leaves current untouched.
 */
package app.aldebex.senior.reminders

/**
 * Очередь на один экран: пока показан один сигнал, новые с другим ключом не
 * появляются поверх, а ждут в очереди.
 */
internal class AlertQueue<T>(private val keyOf: (T) -> String) {
    /** Текущий показ. */
    var current: T? = null
        /**
         * Only offer and next change current.
         */
        private set

    private val waiting = ArrayDeque<T>()

    /**
     * This count excludes the item currently shown.
     */
    val waitingCount: Int get() = waiting.size

    /**
     * Новый показ. `false` — встал в очередь и ждёт, пока не ответят на текущий.
     *
     * Если сигнал с тем же ключом уже на экране, **заменяем его**, а не встаём за ним.
     */
    fun offer(item: T): Boolean {
        val active = current
        // With nothing shown, or the same key shown, the item becomes current at once. Example:
        // with A shown, offering B queues it and returns false, while offering a newer A replaces
        // current and returns true.
        if (active != null && keyOf(active) != keyOf(item)) {
            // Прежняя запись с тем же ключом в очереди заменяется новой.
            waiting.removeAll { keyOf(it) == keyOf(item) }
            waiting.addLast(item)
            return false
        }
        current = item
        return true
    }

    /** Следующий или `null`, если показывать больше нечего и Activity пора закрыть. */
    fun next(): T? {
        // An empty queue sets current to null.
        current = waiting.removeFirstOrNull()
        return current
    }

    /**
     * Убрать пункт где бы он ни стоял.
     *
     * `removeAll`, а не прицельное удаление: в очереди может оказаться несколько
     * записей с одним ключом.
     *
     * @return `true`, если [key] сейчас на экране и пора показать следующий
     */
    fun close(key: String): Boolean {
        waiting.removeAll { keyOf(it) == key }
        // Example: with current A, close("A") returns true, close("B") returns false, and neither
        // call changes current.
        val closingVisible = current?.let(keyOf) == key
        return closingVisible
    }
}
