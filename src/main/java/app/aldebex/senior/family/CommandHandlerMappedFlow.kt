/*
 * Every collection wraps its collector in CommandHandlerMappedCollector and adds no buffering or
 * dispatching. Decoding and expiry checks therefore run once per upstream emission, in the
 * collector's context.
 */
package app.aldebex.senior.family

import app.aldebex.model.Command
import app.aldebex.senior.data.CommandRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Map the raw command rows into decoded, still-valid [Command]s. */
internal class CommandHandlerMappedFlow(
    private val flow: Flow<List<CommandRow>>,
    private val handler: CommandHandler,
) : Flow<List<Command>> {
    override suspend fun collect(collector: FlowCollector<List<Command>>) {
        flow.collect(CommandHandlerMappedCollector(collector, handler))
    }
}
