package app.aldebex.senior.core

import java.util.UUID

/** Fresh ids for rows, outbox entries and files made on this device. */
object Ids {
    /** A random UUID in its 36-character text form; never reused. */
    fun new(): String = UUID.randomUUID().toString()
}
