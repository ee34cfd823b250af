/*
 * Function object passing each grant chosen on the member screen to MemberViewModel.set.
 */
package app.aldebex.senior.circle

import app.aldebex.model.Grant

/** メンバー画面での許可の変更を [MemberViewModel.set] へ渡す */
internal class MemberScreenSetGrant(private val receiver: MemberViewModel) : (Grant) -> Unit {
    override fun invoke(p1: Grant) {
        receiver.set(p1)
    }
}
