/*
 * Decodes each batch of rows through the handler and drops rows that fail to decode or whose
 * expiresAt is not after handler.clock.now(). It emits the rest downstream, even when the list is
 * empty.
 */
package app.aldebex.senior.family

import app.aldebex.model.Command
import app.aldebex.senior.data.CommandRow
import kotlinx.coroutines.flow.FlowCollector

internal class CommandHandlerMappedCollector(
    private val downstream: FlowCollector<List<Command>>,
    private val handler: CommandHandler,
) : FlowCollector<List<CommandRow>> {

    override suspend fun emit(value: List<CommandRow>) {
        val commands = value
            .mapNotNull { handler.decode(it) }
            .filter { it.expiresAt > handler.clock.now() }
        downstream.emit(commands)
    }
}
