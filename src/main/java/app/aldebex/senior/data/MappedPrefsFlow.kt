/*
 * Exposes a flow of nullable meta rows as a Prefs flow, decoding each emission during collection.
 */
package app.aldebex.senior.data

import app.aldebex.model.Prefs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a row stream to [Prefs] with [ConfigRepository.decodePrefs]. */
class MappedPrefsFlow(
    private val source: Flow<ConfigMetaRow?>,
    private val repository: ConfigRepository,
) : Flow<Prefs> {
    override suspend fun collect(collector: FlowCollector<Prefs>) {
        // Each source emission produces exactly one Prefs emission, decoded in the collecting
        // coroutine.
        source.collect(MappedPrefsCollector(collector, repository))
    }
}
