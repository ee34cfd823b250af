/*
 * Function object that calls cancelDelete on the held ReminderEditViewModel.
 */
package app.aldebex.senior.reminders

internal class ReminderEditCancelDelete(@JvmField val receiver: ReminderEditViewModel) : () -> Unit {
    override fun invoke() {
        this.receiver.cancelDelete()
    }
}
