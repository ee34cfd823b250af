package app.aldebex.senior.calls

/**
 * Bound reference to [CallsViewModel.callNow]; arity 0 matches the () -> Unit type.
 */
internal class CallNowFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "callNow", "callNow()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).callNow()
    }
}
