/*
 * Closed set of replies to a confirmation prompt, so a when over Answer needs no else branch.
 */
package app.aldebex.senior.voice

import app.aldebex.engine.voice.Intent

// 確認プロンプトへの応答
sealed interface Answer {
    data object Yes : Answer
    // 応答なし
    data object Silence : Answer
    // 番号による選択
    data class Choice(val index: Int) : Answer
    // 意図と分数(分数は無いこともある)
    data class Dose(val intent: Intent, val minutes: Int?) : Answer
    // 否定。rest は残りの発話(無ければ null)
    data class No(val rest: String? = null) : Answer
}
