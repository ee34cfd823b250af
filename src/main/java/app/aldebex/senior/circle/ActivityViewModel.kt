/*
 * Exposes the circle's activity events, a display-name map built from links through
 * MemberNames.labels, and the asked map as eagerly started StateFlows, each empty until its
 * upstream emits.
 */
package app.aldebex.senior.circle

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.model.Event
import app.aldebex.senior.AppContainer
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * アクティビティ画面の ViewModel。
 */
class ActivityViewModel(c: AppContainer) : ViewModel() {
    /** 輪のアクティビティ */
    val events: StateFlow<List<Event>> = c.circle.activity
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** リンクから作る表示名の対応表 */
    val names: StateFlow<Map<String, String>> = c.circle.links
        .map { MemberNames.labels(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** 自分が相談した先 */
    val asked: StateFlow<Map<String, List<String>>> = c.proposals.asked
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Reads the container clock on every call, so screens get the current time rather than a value
     * fixed at construction.
     */
    val now: () -> Long = { c.clock.now() }
}
