package app.aldebex.senior.voice

/**
 * Lets a call take voice commands.
 *
 * [active] tells whether there is a call for the commands to act on.
 */
interface TalkVoiceHook {
    val active: Boolean
    fun onTalkCommand(command: TalkCommand): Boolean
}
