package app.aldebex.senior.ui

/**
 * どこからでも使う共通の進行アクション（SOS とホーム）。
 */
data class AppActions(
    val onSos: () -> Unit = {},
    val onHome: () -> Unit = {},
)
