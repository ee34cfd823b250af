// The backend stand-in (stubs/backend): PLAIN STAND-INS for transcription and the agent turn. No
// speech recogniser and no language model can be had here, so these two endpoints only answer in
// the right shape: the transcript is always empty (nothing recognised) and the agent always gives
// the same short Persian answer that it cannot help. /v1/ai/status does not offer either feature
// (the agent only when a test sets Backend.offerAgent), so the app does not rely on them.
package app.aldebex.stubs.backend

import app.aldebex.model.AiAgentTurnRequest
import app.aldebex.model.AiAgentTurnResponse
import app.aldebex.model.AiBlock
import app.aldebex.model.AiTranscript
import io.ktor.server.request.receive
import io.ktor.server.routing.Route
import io.ktor.server.routing.post

fun Route.aiStandInRoutes(backend: Backend) {
    // The audio (any type, hints in the query) is read and dropped.
    post("/v1/ai/transcribe") {
        backend.locked { backend.principalOf(call) }
        call.receive<ByteArray>()
        call.reply(AiTranscript(""))
    }

    post("/v1/ai/agent") {
        backend.locked { backend.principalOf(call) }
        call.body<AiAgentTurnRequest>()
        call.reply(AiAgentTurnResponse(listOf(AiBlock.Text("دستیار ابری اینجا در دسترس نیست.")), stopReason = "end_turn"))
    }
}
