/*
 * Packs the running and blocked flags into one pair, running first.
 */
package app.aldebex.senior

internal class SharingStateCombiner {
    // 二つの状態をひとつの組にまとめる。
    suspend operator fun invoke(
        running: Boolean,
        blocked: Boolean,
    ): Pair<Boolean, Boolean> = running to blocked
}
