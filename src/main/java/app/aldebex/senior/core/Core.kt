package app.aldebex.senior.core

/**
 * Stable, non-negative 31-bit request code derived from a string key, so it stays
 * deterministic across process restarts (String.hashCode is fixed by the JDK spec).
 */
fun requestCodeOf(key: String): Int = key.hashCode() and Int.MAX_VALUE
