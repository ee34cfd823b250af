package app.aldebex.senior.talk

/**
 * Hangs up the call with the default arguments.
 */
fun TalkController.hangUpOnOpen() = hangUp()
