package app.aldebex.senior.data

import app.aldebex.model.Blueprint
import kotlinx.coroutines.flow.FlowCollector

/** Decodes [BlueprintRow] emissions into a list of [Blueprint], skipping rows that fail to decode. */
class MappedBlueprintsCollector(
    private val collector: FlowCollector<List<Blueprint>>,
    private val repository: ConfigRepository,
) : FlowCollector<List<BlueprintRow>> {
    override suspend fun emit(value: List<BlueprintRow>) {
        // Null decodes are dropped, so the output may be shorter; order holds, and empty lists are
        // still emitted.
        collector.emit(
            value.mapNotNull { row: BlueprintRow -> repository.decodeBlueprint(row) },
        )
    }
}
