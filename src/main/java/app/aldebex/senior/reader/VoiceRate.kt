package app.aldebex.senior.reader

import app.aldebex.senior.AppContainer

/** The voice rate of the current blueprint. */
suspend fun currentVoiceRate(c: AppContainer): Float = c.config.currentBlueprint().voice.rate
