package app.aldebex.senior.data

import app.aldebex.model.Blueprint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Falls back to the default blueprint when there is no row or it cannot be decoded.
class BlueprintMapFlow(
    private val source: Flow<BlueprintRow?>,
    private val repository: ConfigRepository,
) : Flow<Blueprint> {
    /**
     * Never filters a source value, so every upstream update yields one blueprint, even with no
     * row.
     */
    override suspend fun collect(collector: FlowCollector<Blueprint>) {
        source.collect { row ->
            collector.emit(row?.let { repository.decodeBlueprint(it) } ?: ConfigRepository.DEFAULT_BLUEPRINT)
        }
    }
}
