package app.aldebex.senior.calls

/**
 * Binds the same cancel() as CancelCallFunction, so both trigger one action.
 */
internal class CancelUnknownCallFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "cancel", "cancel()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).cancel()
    }
}
