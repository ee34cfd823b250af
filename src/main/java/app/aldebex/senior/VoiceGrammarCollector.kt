/*
 * Rebuilds the voice grammar phrases from the senior's contacts on every change to the contact
 * list.
 */
package app.aldebex.senior

import app.aldebex.engine.voice.VoiceGrammar
import app.aldebex.senior.data.SeniorContact
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceGrammarCollector(
  private val container: AppContainer,
) : FlowCollector<List<SeniorContact>> {
  override suspend fun emit(value: List<SeniorContact>) {
    val grammar = VoiceGrammar.phrases(value.map { it.contact })
    // The grammar is also kept on the container, because voiceFirstInput may be null and then
    // skips the update.
    container.voiceGrammar = grammar
    container.voiceFirstInput?.setGrammar(grammar)
  }
}
