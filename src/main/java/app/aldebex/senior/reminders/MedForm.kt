/*
 * Editable medication form state, including an error string resource, the delete-confirmation flag
 * and the load status.
 */
package app.aldebex.senior.reminders

data class MedForm(
    val name: String = "",
    val dose: String = "",
    val instructions: String = "",
    val schedule: ScheduleForm = ScheduleForm(),
    val important: Boolean = false,
    val color: String? = null,
    val enabled: Boolean = true,
    val error: Int? = null,
    val confirmDelete: Boolean = false,
    val loaded: Boolean = false,
)
