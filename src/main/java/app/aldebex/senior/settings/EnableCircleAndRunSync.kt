/*
 * Turns on the circle first, then runs a single sync pass.
 */
package app.aldebex.senior.settings

internal suspend fun enableCircleAndRunSync(c: app.aldebex.senior.AppContainer) {
  c.enableCircle()
  c.sync.runOnce()
}
