/*
 * Checks the JSON wire contract that realtime frames, commands, proposals and error bodies share.
 * Sealed types are tagged by a type key, unknown keys are ignored at any depth, problem bodies are
 * read from the server or built locally, and only end states count as final. Every encode and
 * decode goes through the one shared aldebexJson configuration, so these tests fail if that
 * configuration changes.
 */
package app.aldebex.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The wire rules every part relies on: discriminated payloads, tolerance, problems, final states. */
class WireTest {
    /**
     * The shared configuration rather than a local one, so the tests see the same settings every
     * caller sees.
     */
    private val json = aldebexJson

    @Test
    fun sealedPayloadsTravelByTheirTypeAndIgnoreUnknownKeys() {
        // A server frame with keys this build doesn't know, at every level.
        val frame = """
            {"at":5,"seq":99,"payload":{"type":"event.appended","hint":"x","event":{
              "id":"e1","viewerId":"v","at":4,"category":"SOS","origin":"server",
              "actor":{"kind":"FAMILY","id":"m1","name":"Sara","avatar":"a.png"},
              "payload":{"type":"sos.acked","sosId":"s1","memberId":"m1","memberName":"Sara","tone":"warm"}}}}
        """.trimIndent()
        // Decoding succeeds despite the hint, origin, avatar and tone keys, which the model does
        // not declare.
        val payload = json.decodeFromString(RealtimeEnvelope.serializer(), frame).payload
        val event = (payload as RealtimePayload.EventAppended).event
        // The sealed subtype is chosen by its type value and the extra tone key is dropped.
        assertEquals(EventPayload.SosAcked("s1", "m1", "Sara"), event.payload)
        assertEquals(EventCategory.SOS, event.category)

        // Nested sealed types share the one discriminator and come back equal.
        val proposal = Proposal(
            id = "p1", seniorId = "s", createdBy = "m1", createdByName = "Sara", baseVersion = 3,
            changes = listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTheme(ThemeMode.CONTRAST)))),
            createdAt = 7,
        )
        val envelope = RealtimeEnvelope(8, RealtimePayload.ProposalCreated(proposal))
        val text = json.encodeToString(RealtimeEnvelope.serializer(), envelope)
        // The text doubles as the failure message, so a mismatch prints the whole frame.
        assertTrue(text, text.contains("\"type\":\"proposal.created\""))
        // A round trip through text must give back an equal envelope, including the nested
        // proposal and its patch op.
        assertEquals(envelope, json.decodeFromString(RealtimeEnvelope.serializer(), text))

        // A null foundAt must come back as null after the round trip.
        val update = CommandUpdateRequest(CommandState.COMPLETED, CommandResult.Ring(foundAt = null, rangForMs = 60_000))
        assertEquals(update, json.decodeFromString(CommandUpdateRequest.serializer(), json.encodeToString(CommandUpdateRequest.serializer(), update)))
        // An object subtype with no fields encodes as its discriminator alone.
        assertEquals("{\"type\":\"floor_take\"}", json.encodeToString(TalkSignal.serializer(), TalkSignal.FloorTake))
    }

    @Test
    fun problemsComeFromServerBodiesAndFromTheClient() {
        val body = """{"type":"about:blank","title":"Gone","status":410,"code":"code_expired","instance":"/v1/x"}"""
        // The body carries more keys than the test reads; status and code must still be read from
        // it.
        val server = json.decodeFromString(ProblemDetails.serializer(), body)
        assertEquals(410, server.status)
        assertEquals("code_expired", server.code)

        // of fills status, code and title and leaves detail null.
        val local = ProblemDetails.of(413, "payload_too_large", "File too large")
        assertEquals(ProblemDetails(413, "payload_too_large", "File too large", null), local)
        // A null detail is left out, so the body stays a plain problem object.
        assertFalse(json.encodeToString(ProblemDetails.serializer(), local).contains("detail"))
    }

    @Test
    fun onlyEndStatesAreFinal() {
        // Exactly these five states are final; every other state must report false.
        assertEquals(
            setOf(CommandState.COMPLETED, CommandState.DECLINED, CommandState.FAILED, CommandState.EXPIRED, CommandState.CANCELLED),
            CommandState.entries.filter { it.isFinal }.toSet(),
        )
        // isFinal is a property on CommandState but a function on ProposalStatus.
        assertEquals(
            setOf(ProposalStatus.APPLIED, ProposalStatus.REJECTED, ProposalStatus.FAILED, ProposalStatus.CANCELLED),
            ProposalStatus.entries.filter { it.isFinal() }.toSet(),
        )
    }
}
