package app.aldebex.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import app.aldebex.model.AuthTokens
import app.aldebex.model.aldebexJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/**
 * [TokenStore] persisted in a Preferences DataStore: the token pair is kept as JSON under [key].
 * [scope] keeps [flow] up to date for as long as the store lives.
 */
class DataStoreTokenStore(
    private val store: DataStore<Preferences>,
    scope: CoroutineScope,
) : TokenStore {

    /** The preference holding the token pair as JSON; absent when signed out. */
    val key: Preferences.Key<String> = stringPreferencesKey("auth_tokens")

    override val flow: StateFlow<AuthTokens?> =
        flow { store.data.collect(TokenMapCollector<Preferences>(this, this@DataStoreTokenStore)) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    override suspend fun get(): AuthTokens? = store.data.first()[key]?.let { read(it) }

    override suspend fun set(tokens: AuthTokens?) {
        store.edit { p ->
            if (tokens == null) {
                p.remove(key)
            } else {
                p[key] = aldebexJson.encodeToString(AuthTokens.serializer(), tokens)
            }
        }
    }

    /** Decodes a stored token pair; a value that no longer decodes reads as signed out. */
    fun read(raw: String): AuthTokens? =
        runCatching { aldebexJson.decodeFromString(AuthTokens.serializer(), raw) }.getOrNull()

    companion object {
        /**
         * The store in the app's DataStore file [name]. DataStore allows one active instance per
         * file, so this should back a single shared object; a corrupt file reads as signed out.
         */
        fun create(context: Context, name: String): DataStoreTokenStore {
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            return DataStoreTokenStore(
                PreferenceDataStoreFactory.create(
                    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                    scope = scope,
                    produceFile = { context.applicationContext.preferencesDataStoreFile(name) },
                ),
                scope,
            )
        }
    }
}
