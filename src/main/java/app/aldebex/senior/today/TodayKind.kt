package app.aldebex.senior.today

/** What a line of the day plan is: a medication dose, an appointment or a plain reminder. */
enum class TodayKind { MED, APPOINTMENT, REMINDER }
