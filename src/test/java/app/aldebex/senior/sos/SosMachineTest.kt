package app.aldebex.senior.sos

import app.aldebex.model.SosTrigger
import org.junit.Assert.assertEquals
import org.junit.Test

/** The SOS transitions: countdown and cancel, the raise at the end, acks and the resolve. */
class SosMachineTest {
    private fun press(countdownS: Int, chainSize: Int) =
        SosMachine.reduce(SosState.Idle, SosInput.Press(SosTrigger.BUTTON, countdownS, "c1", chainSize), 0L)

    @Test
    fun theCountdownRaisesOnItsLastTickUnlessCancelled() {
        val (counting, started) = press(countdownS = 2, chainSize = 2)
        assertEquals(SosState.Countdown(2, 2, "c1", SosTrigger.BUTTON, 2), counting)
        assertEquals(listOf(SosEffect.CountdownStarted(2)), started)

        val (one, _) = SosMachine.reduce(counting, SosInput.Tick, 1_000L)
        assertEquals(1, (one as SosState.Countdown).secondsLeft)
        // Cancelled in time: back to idle, nothing goes out.
        assertEquals(SosState.Idle to listOf(SosEffect.Cancelled), SosMachine.reduce(one, SosInput.Cancel, 1_500L))

        // The last tick calls the first contact, sends the SMS and raises, stamped with that tick.
        val (active, fx) = SosMachine.reduce(one, SosInput.Tick, 2_000L)
        assertEquals(SosState.Active("c1", 2_000L, SosTrigger.BUTTON, chainIndex = 0, chainSize = 2), active)
        assertEquals(
            listOf(SosEffect.Call(0), SosEffect.SendSms, SosEffect.Raise("c1", 2_000L, SosTrigger.BUTTON)),
            fx,
        )

        // No contacts and no countdown: one tick, then the emergency number.
        val (soon, _) = press(countdownS = 0, chainSize = 0)
        assertEquals(1, (soon as SosState.Countdown).total)
        assertEquals(SosEffect.DialEmergency, SosMachine.reduce(soon, SosInput.Tick, 1L).second.first())
    }

    @Test
    fun anActiveSosTakesTheServerIdAnnouncesNewAcksOnceAndResolvesWithTheId() {
        val active = SosState.Active("c1", 5L, SosTrigger.VOICE, chainIndex = 0, chainSize = 1)

        val (raised, none) = SosMachine.reduce(active, SosInput.BackendRaised("s9"), 6L)
        raised as SosState.Active
        assertEquals(true, raised.backendSent)
        assertEquals("s9", raised.sosId)
        assertEquals(emptyList<SosEffect>(), none)

        // Blank and repeated names are dropped; a name is announced only the first time.
        val (acked, announce) = SosMachine.reduce(raised, SosInput.Acked(listOf("Sara", "", "Sara", "Ali")), 7L)
        assertEquals(listOf("Sara", "Ali"), (acked as SosState.Active).ackNames)
        assertEquals(listOf(SosEffect.AnnounceAck(listOf("Sara", "Ali"))), announce)
        assertEquals(acked to emptyList<SosEffect>(), SosMachine.reduce(acked, SosInput.Acked(listOf("Ali")), 8L))

        assertEquals(
            SosState.Idle to listOf(SosEffect.Resolve("c1", "s9")),
            SosMachine.reduce(acked, SosInput.Resolve, 9L),
        )
        // Past the last contact the chain falls back to the emergency number.
        assertEquals(listOf(SosEffect.DialEmergency), SosMachine.reduce(acked, SosInput.NextContact, 9L).second)
    }
}
