/*
 * Enumerates three flush results: done, offline, or not registered.
 */
package app.aldebex.senior.sync

enum class FlushOutcome {
    DONE,

    OFFLINE,

    NOT_REGISTERED,
}
