/*
 * The receiver is cast to ContactEditViewModel on every invoke, so construction accepts any value.
 */
package app.aldebex.senior.calls

/** Bound reference to [ContactEditViewModel.removePhoto]. */
internal class RemovePhotoFunction(private val receiver: Any?) : () -> Unit {
    override fun invoke() {
        (receiver as ContactEditViewModel).removePhoto()
    }
}
