package app.aldebex.senior.calls

/** Bound reference to [ContactEditViewModel.cancelDelete]. */
internal class CancelDeleteFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.ContactEditViewModel::class.java, "cancelDelete", "cancelDelete()V", 0), () -> Unit {
    /**
     * Arity 0 matches the () -> Unit type; the receiver is cast on each invoke.
     */
    override fun invoke() {
        (receiver as ContactEditViewModel).cancelDelete()
    }
}
