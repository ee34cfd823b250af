/*
 * Builds a heartbeat from the container and passes in whether location sharing is currently
 * running.
 */
package app.aldebex.senior

import app.aldebex.model.Heartbeat

internal class HeartbeatBuilder(private val container: AppContainer) : suspend () -> Heartbeat {
  override suspend fun invoke(): Heartbeat = container.heartbeat.build(container.locationSharing.running.value)
}
