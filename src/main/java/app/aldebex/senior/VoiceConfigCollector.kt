package app.aldebex.senior

import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.model.Blueprint
import app.aldebex.senior.data.DeviceSettings
import kotlinx.coroutines.flow.FlowCollector

private class VoiceConfigCollector(private val container: AppContainer) : FlowCollector<Triple<Blueprint, Boolean, DeviceSettings>> {
  override suspend fun emit(value: Triple<Blueprint, Boolean, DeviceSettings>) {
    val (blueprint, voice, settings) = value
    // Speaker boost uses the same blueprint value that is passed to configure as volumeBoost.
    container.speaker.setBoost(blueprint.voice.volumeBoost)
    container.voiceFirst.configure(
      active = blueprint.voice.voiceFirst && settings.onboardingDone,
      addressForm = blueprint.addressForm,
      rate = blueprint.voice.rate,
      volumeBoost = blueprint.voice.volumeBoost,
      fullGuide = BlueprintEngine.fullVoiceGuide(settings.abilityProfile),
      voiceInputActive = voice,
      addressAs = blueprint.addressAs,
    )
  }
}
