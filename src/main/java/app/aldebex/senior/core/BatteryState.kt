package app.aldebex.senior.core

/** Battery reading — [percent] may be null when it is unknown. */
data class BatteryState(val percent: Int?, val charging: Boolean)
