package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.keypad]. */
internal class KeypadFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(1, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "keypad", "keypad(C)V", 0), (Char) -> Unit {
    /**
     * Passes the pressed key through unchanged; arity 1 matches the (Char) parameter.
     */
    override fun invoke(key: Char) {
        (receiver as CallsViewModel).keypad(key)
    }
}
