/*
 * Function object that calls cancelDelete on the held MedEditViewModel.
 */
package app.aldebex.senior.reminders

internal class MedEditCancelDelete(@JvmField val receiver: MedEditViewModel) : () -> Unit {
    override fun invoke() {
        this.receiver.cancelDelete()
    }
}
