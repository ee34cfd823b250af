/*
 * Names the string values that CommandRow.localState holds.
 */
package app.aldebex.senior.data

object CommandLocalState {
    const val PROMPT = "PROMPT"
    const val RUNNING = "RUNNING"
    const val DONE = "DONE"
}
