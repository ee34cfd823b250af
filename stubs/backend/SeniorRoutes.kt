// The backend stand-in (stubs/backend): the senior's device side (DeviceApi), under /v1/senior
// and the setup-pack codes. Every call needs the senior's bearer token.
package app.aldebex.stubs.backend

import app.aldebex.model.ActorKind
import app.aldebex.model.CommandResult
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ConfigVersionAck
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Grants
import app.aldebex.model.Heartbeat
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkCode
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationUpload
import app.aldebex.model.MessageDirection
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.ProposalStatus
import app.aldebex.model.PutConfigRequest
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.SetupPackClaimResponse
import app.aldebex.model.SetupPackPreview
import app.aldebex.model.SosEvent
import app.aldebex.model.SosStatus
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.model.ZoneTransitionReport
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put

private const val LINK_CODE_TTL_MS = 10 * 60_000L

private fun ApplicationCall.id(name: String = "id"): String = parameters[name]!!

/** The senior's own link [linkId]; 404 for another senior's. */
private fun Backend.ownLink(seniorId: String, linkId: String) =
    links[linkId]?.takeIf { it.seniorId == seniorId } ?: problem(404, "not_found", "No such link")

/** The unclaimed, unexpired setup pack [code]; wrong codes count towards the 429 lock. */
private fun Backend.openPack(seniorId: String, code: String): SetupPackRecord {
    checkCodeAttempts(seniorId)
    val pack = setupPacks[code] ?: codeMissed(seniorId)
    if (pack.claimedAt != null) problem(409, "code_used", "The pack was already claimed")
    if (pack.expiresAt <= now()) problem(410, "code_expired", "The pack has expired")
    return pack
}

fun Route.seniorRoutes(backend: Backend) {
    get("/v1/senior/me") {
        call.reply(backend.locked { backend.seniorOf(backend.seniorIdOf(call)) })
    }

    // The family sees the new name on the links from now on.
    patch("/v1/senior/me") {
        val request = call.body<UpdateSeniorProfileRequest>()
        call.reply(
            backend.locked {
                val senior = backend.seniorOf(backend.seniorIdOf(call)).copy(
                    displayName = request.displayName,
                    addressAs = request.addressAs,
                    addressForm = request.addressForm,
                    accent = request.accent,
                    waveSeed = request.waveSeed,
                )
                backend.seniors[senior.id] = senior
                backend.links.values.filter { it.seniorId == senior.id }
                    .forEach { backend.links[it.id] = it.copy(seniorName = senior.displayName) }
                senior
            },
        )
    }

    post("/v1/senior/link-codes") {
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                var code: String
                do code = backend.digits(6) while (code in backend.linkCodes)
                val record = LinkCodeRecord(seniorId, backend.now() + LINK_CODE_TTL_MS)
                backend.linkCodes[code] = record
                LinkCode(code, record.expiresAt, "aldebex://link?code=$code")
            },
            HttpStatusCode.Created,
        )
    }

    get("/v1/senior/links") {
        val status = call.request.queryParameters["status"]
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                backend.links.values.filter { it.seniorId == seniorId && (status == null || it.status.name == status) }
            },
        )
    }

    // Signs this device out: every session of the senior ends.
    post("/v1/senior/revoke") {
        call.reply(backend.locked { backend.endSessions(Principal(ActorKind.SENIOR, backend.seniorIdOf(call))) })
    }

    post("/v1/senior/links/{id}/decision") {
        val request = call.body<LinkDecisionRequest>()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val link = backend.ownLink(seniorId, call.id())
                if (link.status != LinkStatus.PENDING) problem(409, "link_not_pending", "The link was already decided")
                val now = backend.now()
                val decided = if (request.approve) {
                    link.copy(status = LinkStatus.ACTIVE, grants = Grants.normalize(request.grants), updatedAt = now, decidedAt = now)
                } else {
                    link.copy(status = LinkStatus.REJECTED, updatedAt = now, decidedAt = now)
                }
                backend.links[link.id] = decided
                val change = if (request.approve) LinkChange.APPROVED else LinkChange.REJECTED
                backend.logLink(decided, backend.seniorActor(), change)
                decided
            },
        )
    }

    put("/v1/senior/links/{id}/grants") {
        val request = call.body<UpdateGrantsRequest>()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val link = backend.ownLink(seniorId, call.id())
                if (link.status != LinkStatus.ACTIVE) problem(409, "link_not_active", "Only an active link has grants")
                val updated = link.copy(grants = Grants.normalize(request.grants), updatedAt = backend.now())
                backend.links[link.id] = updated
                backend.logLink(updated, backend.seniorActor(), LinkChange.GRANTS_CHANGED)
                updated
            },
        )
    }

    delete("/v1/senior/links/{id}") {
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val link = backend.ownLink(seniorId, call.id())
                if (link.status != LinkStatus.REVOKED) {
                    val revoked = link.copy(status = LinkStatus.REVOKED, updatedAt = backend.now())
                    backend.links[link.id] = revoked
                    backend.logLink(revoked, backend.seniorActor(), LinkChange.REVOKED)
                }
            },
        )
    }

    get("/v1/setup-packs/{code}") {
        call.reply(
            backend.locked {
                val code = call.id("code")
                val pack = backend.openPack(backend.seniorIdOf(call), code)
                val request = pack.request
                val makerName = backend.memberOf(pack.makerId).user.displayName
                SetupPackPreview(code, makerName, request.relationLabel, request.contents, request.requestedGrants)
            },
        )
    }

    // Accepting the link makes the pack's maker an active member with the grants the senior chose.
    post("/v1/setup-packs/{code}/claim") {
        val request = call.body<SetupPackClaimRequest>()
        val seniorId = backend.locked { backend.seniorIdOf(call) }
        call.replyOnce(backend, seniorId) {
            val pack = backend.openPack(seniorId, call.id("code"))
            pack.claimedAt = backend.now()
            val link = if (request.acceptLink) {
                val maker = backend.memberOf(pack.makerId)
                val existing = backend.activeLink(seniorId, maker.user.id)
                val link = existing?.copy(grants = Grants.normalize(request.grants), updatedAt = backend.now())
                    ?: backend.newLink(
                        backend.seniorOf(seniorId), maker, pack.request.relationLabel, LinkStatus.ACTIVE,
                        request.grants, pack.request.requestedGrants,
                    )
                backend.links[link.id] = link
                backend.logLink(link, backend.seniorActor(), if (existing != null) LinkChange.GRANTS_CHANGED else LinkChange.APPROVED)
                link
            } else {
                null
            }
            SetupPackClaimResponse(pack.request.contents, link)
        }
    }

    get("/v1/senior/config") {
        call.reply(backend.locked { backend.configs.getValue(backend.seniorIdOf(call)) })
    }

    // Stored only on top of the current version; the stored config gets the next one.
    put("/v1/senior/config") {
        val request = call.body<PutConfigRequest>()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val current = backend.configs.getValue(seniorId)
                if (request.baseVersion != current.version) {
                    problem(409, "version_conflict", "The config changed meanwhile", "The server holds version ${current.version}")
                }
                val stored = request.config.copy(version = current.version + 1, updatedAt = backend.now())
                backend.configs[seniorId] = stored
                backend.log(seniorId, backend.seniorActor(), EventPayload.ConfigChanged)
                ConfigVersionAck(stored.version)
            },
        )
    }

    post("/v1/senior/heartbeat") {
        val heartbeat = call.body<Heartbeat>()
        val seniorId = backend.locked { backend.seniorIdOf(call) }
        call.replyOnce(backend, seniorId) { backend.heartbeats[seniorId] = heartbeat }
    }

    post("/v1/senior/locations") {
        val upload = call.body<LocationUpload>()
        val seniorId = backend.locked { backend.seniorIdOf(call) }
        call.replyOnce(backend, seniorId) {
            upload.points.forEach { backend.fixes += StoredFix(seniorId, it, upload.reason, upload.commandId) }
        }
    }

    get("/v1/senior/zones") {
        call.reply(backend.locked { backend.zones[backend.seniorIdOf(call)].orEmpty().toList() })
    }

    post("/v1/senior/zone-transitions") {
        val report = call.body<ZoneTransitionReport>()
        val seniorId = backend.locked { backend.seniorIdOf(call) }
        call.replyOnce(backend, seniorId) {
            if (backend.zones[seniorId].orEmpty().none { it.id == report.zoneId }) problem(404, "not_found", "No such zone")
            backend.zoneTransitions += seniorId to report
        }
    }

    // A dose log sent again (same id) replaces the earlier one.
    post("/v1/senior/doses") {
        val upload = call.body<DoseLogUpload>()
        val seniorId = backend.locked { backend.seniorIdOf(call) }
        call.replyOnce(backend, seniorId) { upload.doseLogs.forEach { backend.doses[it.id] = seniorId to it } }
    }

    post("/v1/senior/moods") {
        val mood = call.body<MoodCheckIn>()
        call.reply(backend.locked { backend.moods[mood.id] = backend.seniorIdOf(call) to mood })
    }

    // The phone's client id makes a repeated raise the same SOS. Its fix counts as a live one.
    post("/v1/senior/sos") {
        val request = call.body<RaiseSosRequest>()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                backend.sos.values.firstOrNull { it.seniorId == seniorId && it.sos.clientId == request.clientId }?.sos
                    ?: SosEvent(
                        backend.newId("sos"), request.clientId, SosStatus.ACTIVE, request.trigger, request.raisedAt, request.fix,
                    ).also {
                        backend.sos[it.id] = StoredSos(seniorId, it)
                        request.fix?.let { fix -> backend.fixes += StoredFix(seniorId, fix, LocationReason.LIVE, null) }
                    }
            },
            HttpStatusCode.Created,
        )
    }

    // Resolving a resolved SOS (e.g. by the family meanwhile) answers it as it stands.
    post("/v1/senior/sos/{id}/resolve") {
        val request = call.body<ResolveSosRequest>()
        call.reply(backend.locked { backend.resolveSos(backend.seniorIdOf(call), call.id(), request.outcome, backend.seniorActor()) })
    }

    get("/v1/senior/commands") {
        val open = call.request.queryParameters["status"] == "open"
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                backend.expireCommands(seniorId)
                backend.commands.values.filter { it.seniorId == seniorId && !(open && it.state.isFinal) }
            },
        )
    }

    post("/v1/senior/commands/{id}") {
        val request = call.body<CommandUpdateRequest>()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                backend.expireCommands(seniorId)
                val command = backend.commands[call.id()]?.takeIf { it.seniorId == seniorId }
                    ?: problem(404, "not_found", "No such command")
                if (command.state.isFinal) problem(409, "command_final", "The command is already ${command.state}")
                val updated = command.copy(state = request.state)
                backend.commands[command.id] = updated
                if (updated.state.isFinal) {
                    val found = (request.result as? CommandResult.Ring)?.let { it.foundAt != null }
                    backend.log(
                        seniorId,
                        backend.seniorActor(),
                        EventPayload.CommandFinished(
                            command.id, command.type, updated.state, command.issuedBy, command.issuedByName, found,
                        ),
                    )
                }
                updated
            },
        )
    }

    get("/v1/senior/proposals") {
        val status = call.request.queryParameters["status"]
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                backend.proposals.values.filter { it.seniorId == seniorId && (status == null || it.status.name == status) }
            },
        )
    }

    post("/v1/senior/proposals/{id}/decision") {
        val request = call.body<ProposalDecisionRequest>()
        if (request.status == ProposalStatus.PENDING || request.status == ProposalStatus.CANCELLED) {
            problem(400, "validation_failed", "The senior cannot set ${request.status}")
        }
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val proposal = backend.proposals[call.id()]?.takeIf { it.seniorId == seniorId }
                    ?: problem(404, "not_found", "No such proposal")
                if (proposal.status.isFinal()) problem(409, "proposal_final", "The proposal is already ${proposal.status}")
                val decided = proposal.copy(status = request.status)
                backend.proposals[proposal.id] = decided
                if (decided.status.isFinal()) {
                    backend.log(
                        seniorId,
                        backend.seniorActor(),
                        EventPayload.ProposalDecided(proposal.id, decided.status, proposal.createdByName, proposal.createdBy),
                    )
                }
                decided
            },
        )
    }

    get("/v1/senior/messages") {
        val cursor = call.request.queryParameters["cursor"]
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                page(backend.messages.filter { it.message.seniorId == seniorId }.map { it.message }.reversed(), cursor, limit)
            },
        )
    }

    // The client id is the idempotency key, so a resend is the same message.
    post("/v1/senior/messages") {
        val request = call.body<SeniorSendMessageRequest>()
        val seniorId = backend.locked { backend.seniorIdOf(call) }
        call.replyOnce(backend, seniorId, HttpStatusCode.Created) {
            val senior = backend.seniorOf(seniorId)
            backend.activeLink(seniorId, request.toMemberId) ?: problem(404, "not_found", "No linked member ${request.toMemberId}")
            request.mediaId?.let { backend.readableMedia(seniorId, it) }
            val message = FamilyMessage(
                id = backend.newId("msg"),
                seniorId = seniorId,
                direction = MessageDirection.FROM_SENIOR,
                kind = request.kind,
                fromId = seniorId,
                fromName = senior.displayName,
                text = request.text,
                mediaId = request.mediaId,
                durationMs = request.durationMs,
                createdAt = backend.now(),
            )
            backend.messages += StoredMessage(message, request.toMemberId)
            message
        }
    }

    post("/v1/senior/messages/{id}/read") {
        call.reply(
            backend.locked {
                val seniorId = backend.seniorIdOf(call)
                val stored = backend.messages.firstOrNull { it.message.id == call.id() && it.message.seniorId == seniorId }
                    ?: problem(404, "not_found", "No such message")
                if (stored.message.readAt == null) stored.message = stored.message.copy(readAt = backend.now())
            },
        )
    }

    get("/v1/senior/activity") {
        val cursor = call.request.queryParameters["cursor"]
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()
        call.reply(backend.locked { backend.seniorIdOf(call).let { page(backend.feed(it, it), cursor, limit) } })
    }
}
