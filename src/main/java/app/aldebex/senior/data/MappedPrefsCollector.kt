package app.aldebex.senior.data

import app.aldebex.model.Prefs
import kotlinx.coroutines.flow.FlowCollector

/** Decodes [ConfigMetaRow] emissions into [Prefs], falling back to [Prefs] defaults. */
class MappedPrefsCollector(
    private val collector: FlowCollector<Prefs>,
    private val repository: ConfigRepository,
) : FlowCollector<ConfigMetaRow?> {
    override suspend fun emit(value: ConfigMetaRow?) {
        // A null row or a null decode emits default Prefs(); every row yields exactly one value.
        collector.emit(value?.let { repository.decodePrefs(it) } ?: Prefs())
    }
}
