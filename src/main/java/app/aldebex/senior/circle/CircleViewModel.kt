/*
 * Holds the circle screen state: members and pending requests mirrored eagerly from the container,
 * plus a connection state driven by connect(), which construction runs once and each later call
 * repeats.
 */
package app.aldebex.senior.circle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.model.Link
import app.aldebex.senior.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 輪の画面の ViewModel。DBを購読して members/requests を流し、
 * 接続状態は [connect] で更新する
 */
class CircleViewModel(private val c: AppContainer) : ViewModel() {
    val members: StateFlow<List<Link>> = c.circle.members
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** 確認待ちのリクエスト */
    val requests: StateFlow<List<Link>> = c.circle.requests
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Starts as CONNECTING so the UI shows progress before the first connect() settles.
     */
    private val _connection = MutableStateFlow(Connection.CONNECTING)
    val connection: StateFlow<Connection> = _connection

    /** 再接続。輪を有効にできたら一度同期する */
    fun connect(): Job = viewModelScope.launch {
        _connection.value = Connection.CONNECTING
        val enabled = c.enableCircle()
        // A sync is tried only after the circle is enabled.
        if (enabled) runCatching { c.sync.runOnce() }     // 同期の失敗は無視し、状態で判定する
        // ONLINE needs both a successful enable and a sync status that is not offline afterwards;
        // otherwise OFFLINE, e.g. enabled but the sync left the status offline.
        _connection.value = if (enabled && !c.sync.status.value.offline) Connection.ONLINE else Connection.OFFLINE
    }

    init {
        // 生成時に一度接続する
        connect()
    }

}
