/*
 * Packs the blueprint, the voice-active flag and the device settings into a single Triple, the
 * shape that VoiceConfigCollector consumes.
 */
package app.aldebex.senior

import app.aldebex.model.Blueprint
import app.aldebex.senior.data.DeviceSettings

internal class VoiceSettingsCombiner : suspend (Blueprint, Boolean, DeviceSettings) -> Triple<Blueprint, Boolean, DeviceSettings> {
  override suspend fun invoke(blueprint: Blueprint, voiceActive: Boolean, settings: DeviceSettings): Triple<Blueprint, Boolean, DeviceSettings> = Triple(blueprint, voiceActive, settings)
}
