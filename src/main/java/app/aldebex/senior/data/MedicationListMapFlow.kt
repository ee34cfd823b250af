/*
 * Decodes each medication row list from the source through the repository and emits the result,
 * collecting the source again for each collector.
 */
package app.aldebex.senior.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MedicationListMapFlow(
    private val source: Flow<List<MedicationRow>>,
    private val repository: ConfigRepository,
) : Flow<List<MedicationItem>> {
    override suspend fun collect(collector: FlowCollector<List<MedicationItem>>) {
        // An empty row list is still emitted as an empty list rather than skipped.
        source.collect { rows -> collector.emit(rows.mapNotNull(repository::decodeMed)) }
    }
}
