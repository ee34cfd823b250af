package app.aldebex.senior.sync

import app.aldebex.senior.data.OutboxEntity
import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Uses [base] first and breaks ties by the outbox entries' creation time.
 */
class CreatedAtTieBreak<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val c = base.compare(a, b)
        if (c != 0) return c
        // Reached only on ties; elements that are not OutboxEntity throw ClassCastException here.
        a as OutboxEntity
        b as OutboxEntity
        return compareValues(a.createdAt, b.createdAt)
    }
}
