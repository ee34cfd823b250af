package app.aldebex.senior.calls

/**
 * Bound reference to [CallsViewModel.keypadDelete]; arity 0 matches its no-argument signature.
 */
internal class KeypadDeleteFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "keypadDelete", "keypadDelete()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).keypadDelete()
    }
}
