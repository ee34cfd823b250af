package app.aldebex.senior.circle

/** 輪への接続状態 */
enum class Connection { CONNECTING, ONLINE, OFFLINE }
