package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.cancel]. */
internal class CancelCallFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "cancel", "cancel()V", 0), () -> Unit {
    /**
     * The receiver comes from the constructor; a null receiver fails this cast.
     */
    override fun invoke() {
        (receiver as CallsViewModel).cancel()
    }
}
