/*
 * Builds audio attributes that tag played sound as speech on the media stream.
 */
package app.aldebex.senior.voice

import android.media.AudioAttributes

/**
 * Media usage ties spoken output to the media volume, not alarms or calls.
 */
internal fun speechAttributes(): AudioAttributes =
  AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()
