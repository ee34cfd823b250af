package app.aldebex.senior.calls

/**
 * Bound reference to [CallsViewModel.dialKeypad]; the receiver is fixed at construction.
 */
internal class DialKeypadFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "dialKeypad", "dialKeypad()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as CallsViewModel).dialKeypad()
    }
}
