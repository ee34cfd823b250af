/*
 * Five plain tone constants, declared without fields, methods or explicit values.
 */
package app.aldebex.senior.ui

enum class Tone { INFO, OK, WARN, DANGER, NEUTRAL }
