/*
 * Contract for showing a family command to the senior and withdrawing it.
 */
package app.aldebex.senior.family

import app.aldebex.model.Command

interface FamilyPrompter {
    fun prompt(command: Command)
    fun dismiss(commandId: String)
}
