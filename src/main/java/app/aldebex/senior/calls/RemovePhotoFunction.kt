package app.aldebex.senior.calls

/** Bound reference to [ContactEditViewModel.removePhoto]. */
internal class RemovePhotoFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.ContactEditViewModel::class.java, "removePhoto", "removePhoto()V", 0), () -> Unit {
    /**
     * The receiver must be a ContactEditViewModel, not a CallsViewModel, or this cast throws.
     */
    override fun invoke() {
        (receiver as ContactEditViewModel).removePhoto()
    }
}
