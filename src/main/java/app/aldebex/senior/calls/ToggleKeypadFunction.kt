package app.aldebex.senior.calls

/** Bound reference to [CallsViewModel.toggleKeypad]. */
internal class ToggleKeypadFunction(viewModel: Any?) : kotlin.jvm.internal.FunctionReferenceImpl(0, viewModel, app.aldebex.senior.calls.CallsViewModel::class.java, "toggleKeypad", "toggleKeypad()V", 0), () -> Unit {
    /**
     * Casts the bound receiver; anything but a CallsViewModel throws ClassCastException.
     */
    override fun invoke() {
        (receiver as CallsViewModel).toggleKeypad()
    }
}
