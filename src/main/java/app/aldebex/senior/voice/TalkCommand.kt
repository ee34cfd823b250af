package app.aldebex.senior.voice

/** The commands a call can take by voice. */
enum class TalkCommand { ANSWER, END, DECLINE }
