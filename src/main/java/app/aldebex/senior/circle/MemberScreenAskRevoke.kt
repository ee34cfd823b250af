/*
 * Callable that starts revoke confirmation by calling askRevoke on the given MemberViewModel.
 */
package app.aldebex.senior.circle

/** 解除確認へ進める */
internal class MemberScreenAskRevoke(private val receiver: MemberViewModel) : () -> Unit {
    override fun invoke() {
        receiver.askRevoke()
    }
}
