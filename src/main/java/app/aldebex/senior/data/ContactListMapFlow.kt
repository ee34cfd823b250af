/*
 * Emits each contact row list from the source as a list of decoded contacts, one output list per
 * input list.
 */
package app.aldebex.senior.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ContactListMapFlow(
    private val source: Flow<List<ContactRow>>,
    private val repository: ConfigRepository,
) : Flow<List<SeniorContact>> {
    override suspend fun collect(collector: FlowCollector<List<SeniorContact>>) {
        // Rows whose decoding returns null are dropped, and an empty row list still emits an empty
        // list.
        source.collect { rows -> collector.emit(rows.mapNotNull(repository::decodeContact)) }
    }
}
