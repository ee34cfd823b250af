/*
 * Callable that backs out of revoke confirmation by calling cancelRevoke on the given
 * MemberViewModel.
 */
package app.aldebex.senior.circle

/** 解除確認を取り消す */
internal class MemberScreenCancelRevoke(private val receiver: MemberViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancelRevoke()
    }
}
