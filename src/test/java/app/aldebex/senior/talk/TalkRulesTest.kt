/*
 * Checks TalkRules.decide, which turns an incoming talk session, the matching link and the phone's
 * conditions at a fixed instant into a single Decision. Access needs an active link holding an
 * unexpired grant for the session's own mode; without one the answer is NOT_ALLOWED. Once access
 * is granted, a busy phone or an SOS refuses with BUSY, quiet hours or an auto-connect session
 * give ANNOUNCE, and otherwise the phone rings.
 */
package app.aldebex.senior.talk

import app.aldebex.model.Grant
import app.aldebex.model.Link
import app.aldebex.model.LinkStatus
import app.aldebex.model.Scope
import app.aldebex.model.TalkMode
import app.aldebex.model.TalkSession
import app.aldebex.model.TalkState
import app.aldebex.senior.talk.TalkRules.Decision
import org.junit.Assert.assertEquals
import org.junit.Test

class TalkRulesTest {

    /**
     * A fixed instant, so the expiry comparisons do not depend on the real clock.
     */
    private val now = 1_700_000_000_000L

    private fun session(mode: TalkMode, autoConnect: Boolean = false) =
        TalkSession("t1", "m1", "Sara", "daughter", mode, TalkState.OFFERED, autoConnect = autoConnect)

    private fun link(vararg grants: Grant, status: LinkStatus = LinkStatus.ACTIVE) =
        Link("l1", "s1", "Mina", "m1", "Sara", null, "daughter", status, grants.toList(), requestedAt = 0, updatedAt = 0)

    private fun decide(s: TalkSession, l: Link?, quiet: Boolean = false, busy: Boolean = false, sos: Boolean = false) =
        TalkRules.decide(s, l, now, quiet, busy, sos)

    @Test
    fun onlyTheGrantOfTheSessionsModeLetsItIn() {
        val ptt = Grant.toggle(Scope.VOICE_PTT, true)
        assertEquals(Decision.NOT_ALLOWED, decide(session(TalkMode.PTT), null))
        // A call needs the call grant; push-to-talk's does not cover it.
        assertEquals(Decision.NOT_ALLOWED, decide(session(TalkMode.CALL), link(ptt)))
        // A grant whose expiry equals now already counts as expired, so the expiry bound is
        // exclusive.
        assertEquals(Decision.NOT_ALLOWED, decide(session(TalkMode.PTT), link(ptt.copy(expiresAt = now))))
        assertEquals(Decision.NOT_ALLOWED, decide(session(TalkMode.PTT), link(ptt, status = LinkStatus.REVOKED)))
        assertEquals(Decision.RING, decide(session(TalkMode.PTT), link(ptt)))
    }

    @Test
    fun aBusyPhoneOrAnSosCountdownRefusesAndQuietHoursAnnounceWithoutRinging() {
        val call = link(Grant.toggle(Scope.CALL_DIRECT, true))
        assertEquals(Decision.BUSY, decide(session(TalkMode.CALL), call, busy = true))
        // The SOS flag outranks quiet hours: BUSY wins even when quiet is also set.
        assertEquals(Decision.BUSY, decide(session(TalkMode.CALL), call, quiet = true, sos = true))
        assertEquals(Decision.ANNOUNCE, decide(session(TalkMode.CALL), call, quiet = true))
        assertEquals(Decision.ANNOUNCE, decide(session(TalkMode.CALL, autoConnect = true), call))
        assertEquals(Decision.RING, decide(session(TalkMode.CALL), call))
    }
}
