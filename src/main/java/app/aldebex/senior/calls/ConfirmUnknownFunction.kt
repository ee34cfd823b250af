package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.confirmUnknown]. */
internal class ConfirmUnknownFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "confirmUnknown", "confirmUnknown()V", 0), () -> Unit {
    /**
     * The cast runs on every call; a non-CallsViewModel receiver throws ClassCastException.
     */
    override fun invoke() {
        (receiver as CallsViewModel).confirmUnknown()
    }
}
