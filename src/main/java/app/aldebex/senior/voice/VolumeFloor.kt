package app.aldebex.senior.voice

/**
 * Raises the media volume to a comfort level before a spoken line when the stream is muted or
 * below the floor, at most once per screen-on. Never lowers the volume. The media-volume surface
 * is an interface so the rule works without an AudioManager.
 */
class VolumeFloor(private val volume: MediaVolume) {
  /** A raise already happened since the last SCREEN_ON. */
  @Volatile private var raisedSinceScreenOn = false

  /** Gate for a spoken line: raise once, at most, per screen-on. */
  @Synchronized fun beforeLine(): Int? {
    val max = volume.max()
    if (max <= 0) return null // stream-less device: nothing to raise
    val now = volume.current()
    val muted = volume.muted()
    if (!muted && now >= floorOf(max)) return null
    // Checked after the floor test, so a loud enough stream does not use up the one raise allowed
    // per screen-on.
    if (raisedSinceScreenOn) return null
    raisedSinceScreenOn = true
    // A muted stream counts as 0, so it lands at the target; otherwise the level only goes up.
    // With max 15: target 11, floor 6.
    val raised = maxOf(targetOf(max), if (muted) 0 else now) // target or current level
    volume.set(raised, show = false)
    VoiceLog.i("volumeFloor raised musicVol=$now/$max muted=$muted -> $raised/$max")
    return raised
  }

  /** A screen-on re-arms the floor for the next spoken line. */
  fun onScreenOn() { raisedSinceScreenOn = false }

  /** One step louder, at least to the floor, capped at the stream's maximum. */
  @Synchronized fun louder(): Int? {
    val max = volume.max()
    if (max <= 0) return null
    val now = if (volume.muted()) 0 else volume.current()
    // With max 15 the step is 3. Now 5 gives 8, muted gives the floor 6, and now 14 is capped at
    // 15.
    val raised = minOf(max, maxOf(now + stepOf(max), floorOf(max)))
    volume.set(raised, show = true)
    VoiceLog.i("volumeLouder musicVol=$now/$max -> $raised/$max")
    return raised
  }

  /**
   * Index values are in the stream's own units, 0..max().
   */
  interface MediaVolume {
    fun current(): Int
    fun max(): Int
    fun muted(): Boolean
    fun set(index: Int, show: Boolean)
  }

  companion object {
    /** The floor, as a percentage of the stream's own maximum. */
    const val FLOOR_PERCENT = 40
    /** The raise target, as a percentage of the stream's maximum. */
    const val TARGET_PERCENT = 70

    /** One [louder] step, as a percentage of the stream's maximum. */
    const val STEP_PERCENT = 20

    /** The raise target in the stream's own units: [TARGET_PERCENT] of max, rounded, kept within 1..max. */
    fun targetOf(max: Int) = ((max * TARGET_PERCENT + 50) / 100).coerceIn(1, max)

    /** A volume at or above this is left alone by [beforeLine]. Rounded up. */
    fun floorOf(max: Int) = (max * FLOOR_PERCENT + 99) / 100

    /** One [louder] step: [STEP_PERCENT] of max, rounded up, at least 1. */
    fun stepOf(max: Int) = maxOf(1, (max * STEP_PERCENT + 99) / 100)
  }
}
