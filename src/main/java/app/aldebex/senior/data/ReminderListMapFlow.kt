/*
 * Wraps the reminder row flow so that the repository decodes each emitted list before it reaches
 * the collector.
 */
package app.aldebex.senior.data

import app.aldebex.model.Reminder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReminderListMapFlow(
    private val source: Flow<List<ReminderRow>>,
    private val repository: ConfigRepository,
) : Flow<List<Reminder>> {
    override suspend fun collect(collector: FlowCollector<List<Reminder>>) {
        // Rows that decode to null are removed, so the emitted list can be shorter than the row
        // list.
        source.collect { rows -> collector.emit(rows.mapNotNull(repository::decodeReminder)) }
    }
}
