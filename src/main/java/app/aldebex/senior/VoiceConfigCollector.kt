/*
 * Applies each combination of blueprint, voice-availability flag and device settings to the
 * speaker boost and to the voice-first configuration.
 */
package app.aldebex.senior

import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.model.Blueprint
import app.aldebex.senior.data.DeviceSettings
import kotlinx.coroutines.flow.FlowCollector

internal class VoiceConfigCollector(private val container: AppContainer) : FlowCollector<Triple<Blueprint, Boolean, DeviceSettings>> {
  override suspend fun emit(value: Triple<Blueprint, Boolean, DeviceSettings>) {
    val (blueprint, voice, settings) = value
    // Speaker boost uses the same blueprint value that is passed to configure as loud.
    container.speaker.setBoost(blueprint.voice.volumeBoost)
    container.voiceFirst.configure(
      enabled = blueprint.voice.voiceFirst && settings.onboardingDone,
      form = blueprint.addressForm,
      rate = blueprint.voice.rate,
      loud = blueprint.voice.volumeBoost,
      fullGuide = BlueprintEngine.fullVoiceGuide(settings.abilityProfile),
      voiceAvailable = voice,
      addressAs = blueprint.addressAs,
    )
  }
}
