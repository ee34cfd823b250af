/*
 * Exposes a flow of row lists as a flow of Blueprint lists, decoding each list only when a
 * collector subscribes.
 */
package app.aldebex.senior.data

import app.aldebex.model.Blueprint
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps row lists to [Blueprint] lists. */
class MappedBlueprintsFlow(
    private val source: Flow<List<BlueprintRow>>,
    private val repository: ConfigRepository,
) : Flow<List<Blueprint>> {
    override suspend fun collect(collector: FlowCollector<List<Blueprint>>) {
        // Each collect call starts a new collection of source, so nothing is decoded until someone
        // collects.
        source.collect(MappedBlueprintsCollector(collector, repository))
    }
}
