package app.aldebex.network

import androidx.datastore.preferences.core.Preferences

import app.aldebex.model.AuthTokens

import kotlinx.coroutines.flow.FlowCollector

/** Maps a `Preferences` flow to a nullable [AuthTokens] flow via the token store's key. */
class TokenMapCollector<T>(
    private val collector: FlowCollector<AuthTokens?>,
    private val store: DataStoreTokenStore,
) : FlowCollector<Any?> {
    /**
     * Any non-Preferences value throws ClassCastException; an absent key emits null without
     * calling read.
     */
    override suspend fun emit(value: Any?) =
        collector.emit((value as Preferences)[store.key]?.let { store.read(it) })
}
