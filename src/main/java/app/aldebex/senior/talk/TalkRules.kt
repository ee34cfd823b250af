package app.aldebex.senior.talk

import app.aldebex.model.AddressForm
import app.aldebex.model.GrantSet
import app.aldebex.model.Link
import app.aldebex.model.LinkStatus
import app.aldebex.model.Scope
import app.aldebex.model.TalkEndReason
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkParty
import app.aldebex.model.TalkSession

/**
 * What the phone does with an offered talk session, and the lines it speaks about one.
 */
object TalkRules {

    enum class Decision {
        /** The member has no talk grant for this mode on this phone: refused. */
        NOT_ALLOWED,

        /** A call or an SOS countdown has the phone: the member hears busy. */
        BUSY,

        /** The phone rings and waits for the senior's yes. */
        RING,

        /** The phone announces the member and connects without waiting for a yes. */
        ANNOUNCE,
    }

    /**
     * The decision on offered session [s] from the member of [link] at [now]. Refused unless the
     * link is active and grants the session's scope (push-to-talk or direct call) at [now]; busy
     * while another call has the audio ([busyElsewhere]) or an SOS countdown runs. It is announced
     * without ringing when the server offers it to connect by itself, when an SOS is on (the
     * senior may not be able to answer) and in [quiet] hours (no ringing then); otherwise it rings.
     */
    fun decide(
        s: TalkSession,
        link: Link?,
        now: Long,
        quiet: Boolean,
        busyElsewhere: Boolean,
        sosCountdown: Boolean,
    ): Decision {
        val scope = if (s.mode == TalkMode.PTT) Scope.VOICE_PTT else Scope.CALL_DIRECT
        if (link == null || link.status != LinkStatus.ACTIVE || !GrantSet(link.grants, now).isOn(scope)) {
            return Decision.NOT_ALLOWED
        }
        if (busyElsewhere || sosCountdown) return Decision.BUSY
        if (s.autoConnect || s.duringSos || quiet) return Decision.ANNOUNCE
        return Decision.RING
    }

    /** Spoken while ringing: who it is and how to answer. */
    fun ringLine(s: TalkSession, form: AddressForm): String {
        val to = form == AddressForm.TO
        val what = if (s.mode == TalkMode.PTT) {
            if (to) "${s.memberName} می‌خواهد با بی‌سیم با تو حرف بزند." else "${s.memberName} می‌خواهد با بی‌سیم با شما حرف بزند."
        } else {
            if (to) "${s.memberName} با تو تماس می‌گیرد." else "${s.memberName} با شما تماس می‌گیرد."
        }
        val how = if (to) "برای جواب دادن بگو «جواب بده» یا دکمهٔ سبز را بزن." else "برای جواب دادن بگویید «جواب بده» یا دکمهٔ سبز را بزنید."
        return "$what $how"
    }

    /** Spoken before the session connects: a call after a short countdown, push-to-talk at once. */
    fun announcement(s: TalkSession, form: AddressForm): String {
        val to = form == AddressForm.TO
        return if (s.mode == TalkMode.PTT) {
            if (to) "بی‌سیمِ ${s.memberName} وصل شد. برای حرف زدن، دکمه را نگه دار." else "بی‌سیمِ ${s.memberName} وصل شد. برای حرف زدن، دکمه را نگه دارید."
        } else {
            if (to) "${s.memberName} پشت خط است. چند لحظهٔ دیگر وصل می‌شوی." else "${s.memberName} پشت خط است. چند لحظهٔ دیگر وصل می‌شوید."
        }
    }

    /**
     * Spoken when session [s] ends for [reason], ended by [endedBy]; null when nothing needs
     * saying: the senior ended it, or it stepped back for an SOS.
     */
    fun endLine(s: TalkSession, reason: TalkEndReason?, endedBy: TalkParty?): String? = when {
        reason == TalkEndReason.SOS -> null
        endedBy == TalkParty.SENIOR -> null
        reason == TalkEndReason.CONNECTION_LOST -> "ارتباط با ${s.memberName} قطع شد."
        reason == TalkEndReason.DECLINED -> "${s.memberName} دیگر پشت خط نیست."
        reason == TalkEndReason.HANGUP -> "${s.memberName} گفتگو را تمام کرد."
        else -> "گفتگو تمام شد."
    }
}
