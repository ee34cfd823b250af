/*
 * Enumerates the four choices for what the home button does.
 */
package app.aldebex.senior

enum class HomeButton {
  STAY,
  DEFAULT_VIEW,
  POP_TO_HOME,
  RESET_TO_HOME,
}
