/*
 * Possible results of answering a family request.
 */
package app.aldebex.senior.family

enum class AnswerOutcome {
    SENT,
    EXPIRED,
    NOT_ALLOWED,
    FAILED,
}
