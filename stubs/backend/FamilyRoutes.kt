// The backend stand-in (stubs/backend): the family side (MeApi and FamilyApi). A member claims a
// senior's link code, and once the senior approves the link, sees and acts on that senior under
// /v1/seniors/{seniorId}. Each change is pushed to the senior's realtime connection.
package app.aldebex.stubs.backend

import app.aldebex.model.AckSosRequest
import app.aldebex.model.Command
import app.aldebex.model.CommandState
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.DeviceHealth
import app.aldebex.model.EventPayload
import app.aldebex.model.FamilyMessage
import app.aldebex.model.GrantSet
import app.aldebex.model.Link
import app.aldebex.model.LinkChange
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationHistory
import app.aldebex.model.LocationMode
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationSummary
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalStatus
import app.aldebex.model.RealtimePayload
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SafeZoneUpsert
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.model.SeniorConfigView
import app.aldebex.model.SeniorSummary
import app.aldebex.model.SetupPackCreated
import app.aldebex.model.SetupPackRequest
import app.aldebex.model.SetupPackSummary
import app.aldebex.model.SosAck
import app.aldebex.model.SosStatus
import app.aldebex.model.StatusSummary
import app.aldebex.model.UpdateMeRequest
import app.aldebex.model.ZoneChange
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route

private const val SETUP_PACK_TTL_MS = 7 * 24 * 60 * 60_000L

/** The calling member and its active link to the senior of the path; 403 without one. */
private fun Backend.linked(call: ApplicationCall): Pair<Member, Link> {
    val member = memberOf(call)
    val link = activeLink(call.parameters["seniorId"]!!, member.user.id)
        ?: problem(403, "not_linked", "No active link to this senior")
    return member to link
}

/**
 * The senior's fixes the member of [link] may see, oldest first: all of them with live sharing,
 * the ones sent for the member's own location commands when asked, any while an SOS is active
 * with SOS-only sharing, none when off.
 */
private fun Backend.visibleFixes(link: Link): List<StoredFix> {
    val mode = GrantSet(link.grants, now()).locationMode()
    val sosActive = sos.values.any { it.seniorId == link.seniorId && it.sos.status == SosStatus.ACTIVE }
    return fixes.filter { it.seniorId == link.seniorId }.filter { f ->
        when (mode) {
            LocationMode.LIVE -> true
            LocationMode.ASK -> f.reason == LocationReason.COMMAND && commands[f.commandId]?.issuedBy == link.memberId
            LocationMode.SOS_ONLY -> sosActive
            LocationMode.OFF -> false
        }
    }.sortedBy { it.fix.at }
}

private fun ApplicationCall.query(name: String): String? = request.queryParameters[name]

private fun ApplicationCall.limit(): Int? = query("limit")?.toIntOrNull()

fun Route.familyRoutes(backend: Backend) {
    get("/v1/me") { call.reply(backend.locked { backend.memberOf(call).user }) }

    // The senior sees the new name on the member's links from now on.
    patch("/v1/me") {
        val request = call.body<UpdateMeRequest>()
        if (request.displayName.isBlank()) problem(400, "validation_failed", "Name missing")
        call.reply(
            backend.locked {
                val member = backend.memberOf(call)
                member.user = member.user.copy(displayName = request.displayName)
                backend.links.values.filter { it.memberId == member.user.id }
                    .forEach { backend.links[it.id] = it.copy(memberName = request.displayName) }
                member.user
            },
        )
    }

    // The seniors the member is linked to or waits on.
    get("/v1/me/seniors") {
        call.reply(
            backend.locked {
                val memberId = backend.memberOf(call).user.id
                backend.links.values
                    .filter { it.memberId == memberId && (it.status == LinkStatus.ACTIVE || it.status == LinkStatus.PENDING) }
                    .map { SeniorSummary(it.seniorId, backend.seniorOf(it.seniorId).displayName, it) }
            },
        )
    }

    // A code is used up by its first claim; wrong codes count towards the 429 lock.
    post("/v1/links/claim") {
        val request = call.body<LinkClaimRequest>()
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id, HttpStatusCode.Created) {
            backend.checkCodeAttempts(member.user.id)
            val code = backend.linkCodes[request.code] ?: backend.codeMissed(member.user.id)
            if (code.used) problem(409, "code_used", "The code was already used")
            if (code.expiresAt <= backend.now()) problem(410, "code_expired", "The code has expired")
            val senior = backend.seniorOf(code.seniorId)
            val open = listOf(LinkStatus.ACTIVE, LinkStatus.PENDING)
            if (backend.links.values.any { it.seniorId == senior.id && it.memberId == member.user.id && it.status in open }) {
                problem(409, "already_linked", "A link to this senior exists")
            }
            code.used = true
            val link = backend.newLink(
                senior, member, request.relationLabel, LinkStatus.PENDING,
                requestedGrants = request.requestedGrants, note = request.note,
            )
            backend.push(senior.id, RealtimePayload.LinkRequested(link))
            backend.logLink(link, backend.memberActor(member), LinkChange.REQUESTED)
            link
        }
    }

    delete("/v1/me/links/{linkId}") {
        call.reply(
            backend.locked {
                val member = backend.memberOf(call)
                val link = backend.links[call.parameters["linkId"]!!]?.takeIf { it.memberId == member.user.id }
                    ?: problem(404, "not_found", "No such link")
                if (link.status != LinkStatus.REVOKED) {
                    val left = link.copy(status = LinkStatus.REVOKED, updatedAt = backend.now())
                    backend.links[link.id] = left
                    backend.push(link.seniorId, RealtimePayload.LinkUpdated(left))
                    backend.logLink(left, backend.memberActor(member), LinkChange.LEFT)
                }
            },
        )
    }

    post("/v1/setup-packs") {
        val request = call.body<SetupPackRequest>()
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id, HttpStatusCode.Created) {
            var code: String
            do code = backend.digits(8) while (code in backend.setupPacks)
            val now = backend.now()
            val pack = SetupPackRecord(member.user.id, request, now, now + SETUP_PACK_TTL_MS)
            backend.setupPacks[code] = pack
            SetupPackCreated(code, pack.expiresAt)
        }
    }

    get("/v1/setup-packs") {
        call.reply(
            backend.locked {
                val memberId = backend.memberOf(call).user.id
                backend.setupPacks.filter { it.value.makerId == memberId }
                    .map { (code, p) -> SetupPackSummary(code, p.createdAt, p.expiresAt, p.claimedAt) }
            },
        )
    }

    route("/v1/seniors/{seniorId}") { seniorViewRoutes(backend) }
}

/** What a linked member sees and does of one senior. */
private fun Route.seniorViewRoutes(backend: Backend) {
    get("/status") {
        call.reply(
            backend.locked {
                val (_, link) = backend.linked(call)
                link.requireGrant(Scope.STATUS_VIEW, backend.now())
                val heartbeat = backend.heartbeats[link.seniorId]
                val activeSos = backend.sos.values.lastOrNull { it.seniorId == link.seniorId && it.sos.status == SosStatus.ACTIVE }
                StatusSummary(heartbeat?.at, heartbeat?.batteryPercent, heartbeat?.charging, activeSos?.sos)
            },
        )
    }

    get("/health") {
        call.reply(
            backend.locked {
                val (_, link) = backend.linked(call)
                link.requireGrant(Scope.STATUS_VIEW, backend.now())
                DeviceHealth(backend.heartbeats[link.seniorId])
            },
        )
    }

    get("/config") {
        call.reply(
            backend.locked {
                val config = backend.configs.getValue(backend.linked(call).second.seniorId)
                SeniorConfigView(config.version, config)
            },
        )
    }

    get("/location") {
        call.reply(
            backend.locked {
                val (_, link) = backend.linked(call)
                LocationSummary(GrantSet(link.grants, backend.now()).locationMode(), backend.visibleFixes(link).lastOrNull()?.fix)
            },
        )
    }

    get("/location/history") {
        val since = call.query("since")?.toLongOrNull()
        val until = call.query("until")?.toLongOrNull()
        call.reply(
            backend.locked {
                val (_, link) = backend.linked(call)
                LocationHistory(
                    backend.visibleFixes(link).map { it.fix }
                        .filter { (since == null || it.at >= since) && (until == null || it.at <= until) },
                )
            },
        )
    }

    get("/zones") {
        call.reply(backend.locked { backend.zones[backend.linked(call).second.seniorId].orEmpty().toList() })
    }

    post("/zones") {
        val upsert = call.body<SafeZoneUpsert>()
        upsert.validate()
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id, HttpStatusCode.Created) {
            val (_, link) = backend.linked(call)
            val zone = SafeZone(backend.newId("zone"), upsert.name, upsert.lat, upsert.lon, upsert.radiusM)
            backend.zones.getOrPut(link.seniorId) { ArrayList() } += zone
            backend.zonesChanged(link.seniorId, member, zone, ZoneChange.CREATED)
            zone
        }
    }

    put("/zones/{zoneId}") {
        val upsert = call.body<SafeZoneUpsert>()
        upsert.validate()
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                val zones = backend.zones[link.seniorId].orEmpty().toMutableList()
                val index = zones.indexOfFirst { it.id == call.parameters["zoneId"] }
                if (index < 0) problem(404, "not_found", "No such zone")
                val zone = SafeZone(zones[index].id, upsert.name, upsert.lat, upsert.lon, upsert.radiusM)
                zones[index] = zone
                backend.zones[link.seniorId] = zones
                backend.zonesChanged(link.seniorId, member, zone, ZoneChange.UPDATED)
                zone
            },
        )
    }

    delete("/zones/{zoneId}") {
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                val zones = backend.zones[link.seniorId] ?: ArrayList()
                val zone = zones.firstOrNull { it.id == call.parameters["zoneId"] } ?: problem(404, "not_found", "No such zone")
                zones.remove(zone)
                backend.zonesChanged(link.seniorId, member, zone, ZoneChange.DELETED)
            },
        )
    }

    // categories=FAMILY,SOS narrows the feed; without it every event is listed.
    get("/events") {
        val categories = call.query("categories")?.split(',')
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                val events = backend.feed(link.seniorId, member.user.id).filter { categories == null || it.category.name in categories }
                page(events, call.query("cursor"), call.limit())
            },
        )
    }

    // The member's own commands, newest first.
    get("/commands") {
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                backend.expireCommands(link.seniorId)
                val own = backend.commands.values.filter { it.seniorId == link.seniorId && it.issuedBy == member.user.id }
                page(own.reversed(), call.query("cursor"), call.limit())
            },
        )
    }

    post("/commands") {
        val request = call.body<CreateCommandRequest>()
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id, HttpStatusCode.Created) {
            val (_, link) = backend.linked(call)
            val now = backend.now()
            val command = Command(
                backend.newId("cmd"), link.seniorId, request.type, CommandState.PENDING,
                member.user.id, member.user.displayName, now, now + request.type.ttlMs,
            )
            backend.commands[command.id] = command
            backend.push(link.seniorId, RealtimePayload.CommandCreated(command))
            backend.log(
                link.seniorId,
                backend.memberActor(member),
                EventPayload.CommandIssued(command.id, command.type, member.user.id, member.user.displayName),
            )
            command
        }
    }

    get("/commands/{commandId}") {
        call.reply(backend.locked { backend.ownCommand(call) })
    }

    post("/commands/{commandId}/cancel") {
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                val command = backend.ownCommand(call)
                if (command.state.isFinal) problem(409, "command_final", "The command is already ${command.state}")
                val cancelled = command.copy(state = CommandState.CANCELLED)
                backend.commands[command.id] = cancelled
                backend.push(link.seniorId, RealtimePayload.CommandUpdated(cancelled))
                backend.log(
                    link.seniorId,
                    backend.memberActor(member),
                    EventPayload.CommandFinished(command.id, command.type, CommandState.CANCELLED, member.user.id, member.user.displayName),
                )
                cancelled
            },
        )
    }

    post("/proposals") {
        val request = call.body<CreateProposalRequest>()
        if (request.changes.isEmpty()) problem(400, "validation_failed", "No changes")
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id, HttpStatusCode.Created) {
            val (_, link) = backend.linked(call)
            val proposal = Proposal(
                id = backend.newId("prp"),
                seniorId = link.seniorId,
                createdBy = member.user.id,
                createdByName = member.user.displayName,
                baseVersion = request.baseVersion,
                changes = request.changes,
                note = request.note,
                requiresApproval = request.requiresApproval,
                createdAt = backend.now(),
            )
            backend.proposals[proposal.id] = proposal
            backend.push(link.seniorId, RealtimePayload.ProposalCreated(proposal))
            backend.log(
                link.seniorId,
                backend.memberActor(member),
                EventPayload.ProposalCreated(
                    proposal.id, member.user.displayName, proposal.changes.size, proposal.requiresApproval, member.user.id,
                ),
            )
            proposal
        }
    }

    // The member's own proposals, optionally of one status.
    get("/proposals") {
        val status = call.query("status")
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                backend.proposals.values.filter {
                    it.seniorId == link.seniorId && it.createdBy == member.user.id && (status == null || it.status.name == status)
                }
            },
        )
    }

    get("/proposals/{proposalId}") {
        call.reply(backend.locked { backend.ownProposal(call) })
    }

    post("/proposals/{proposalId}/cancel") {
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                val proposal = backend.ownProposal(call)
                if (proposal.status.isFinal()) problem(409, "proposal_final", "The proposal is already ${proposal.status}")
                val cancelled = proposal.copy(status = ProposalStatus.CANCELLED)
                backend.proposals[proposal.id] = cancelled
                backend.push(link.seniorId, RealtimePayload.ProposalUpdated(cancelled))
                backend.log(
                    link.seniorId,
                    backend.memberActor(member),
                    EventPayload.ProposalDecided(proposal.id, ProposalStatus.CANCELLED, member.user.displayName, member.user.id),
                )
                cancelled
            },
        )
    }

    // A text needs text; a photo or voice message needs media the member may read.
    post("/messages") {
        val request = call.body<SendMessageRequest>()
        val text = request.kind == MessageKind.TEXT
        if (if (text) request.text.isNullOrBlank() else request.mediaId == null) {
            problem(400, "validation_failed", "A ${request.kind} message needs ${if (text) "text" else "media"}")
        }
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id, HttpStatusCode.Created) {
            val (_, link) = backend.linked(call)
            request.mediaId?.let { backend.readableMedia(member.user.id, it) }
            val message = FamilyMessage(
                id = backend.newId("msg"),
                seniorId = link.seniorId,
                direction = MessageDirection.TO_SENIOR,
                kind = request.kind,
                fromId = member.user.id,
                fromName = member.user.displayName,
                text = request.text,
                mediaId = request.mediaId,
                durationMs = request.durationMs,
                createdAt = backend.now(),
            )
            backend.messages += StoredMessage(message, member.user.id)
            backend.push(link.seniorId, RealtimePayload.MessageReceived(message))
            backend.log(link.seniorId, backend.memberActor(member), EventPayload.MessageSent(member.user.displayName))
            message
        }
    }

    // The member's thread with the senior, newest first.
    get("/messages") {
        call.reply(
            backend.locked {
                val (member, link) = backend.linked(call)
                val thread = backend.messages.filter { it.message.seniorId == link.seniorId && it.memberId == member.user.id }
                page(thread.map { it.message }.reversed(), call.query("cursor"), call.limit())
            },
        )
    }

    get("/sos") {
        call.reply(
            backend.locked {
                val (_, link) = backend.linked(call)
                val raised = backend.sos.values.filter { it.seniorId == link.seniorId }.map { it.sos }
                page(raised.reversed(), call.query("cursor"), call.limit())
            },
        )
    }

    post("/sos/{sosId}/ack") {
        val request = call.body<AckSosRequest>()
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id) {
            val (_, link) = backend.linked(call)
            val stored = backend.sos[call.parameters["sosId"]]?.takeIf { it.seniorId == link.seniorId }
                ?: problem(404, "not_found", "No such SOS")
            if (stored.sos.status == SosStatus.RESOLVED) problem(409, "sos_resolved", "The SOS is already resolved")
            val ack = SosAck(member.user.id, member.user.displayName, backend.now(), request.message)
            stored.sos = stored.sos.copy(acks = stored.sos.acks + ack)
            backend.push(link.seniorId, RealtimePayload.SosUpdated(stored.sos))
            backend.log(
                link.seniorId,
                backend.memberActor(member),
                EventPayload.SosAcked(stored.sos.id, member.user.id, member.user.displayName, request.message),
            )
            stored.sos
        }
    }

    post("/sos/{sosId}/resolve") {
        val request = call.body<ResolveSosRequest>()
        val member = backend.locked { backend.memberOf(call) }
        call.replyOnce(backend, member.user.id) {
            val (_, link) = backend.linked(call)
            backend.resolveSos(link.seniorId, call.parameters["sosId"]!!, request.outcome, backend.memberActor(member))
        }
    }

    // What the senior's phone uploaded, newest first, optionally of one purpose.
    get("/media") {
        val purpose = call.query("purpose")
        call.reply(
            backend.locked {
                val (_, link) = backend.linked(call)
                val uploads = backend.media.values
                    .filter { it.ownerId == link.seniorId && (purpose == null || it.meta.purpose.name == purpose) }
                page(uploads.map { it.meta }.reversed(), call.query("cursor"), call.limit())
            },
        )
    }
}

private fun SafeZoneUpsert.validate() {
    if (name.isBlank() || radiusM <= 0.0) problem(400, "validation_failed", "A zone needs a name and a positive radius")
}

/** Tells the senior the zones changed and logs what [member] did to [zone]. */
private fun Backend.zonesChanged(seniorId: String, member: Member, zone: SafeZone, change: ZoneChange) {
    push(seniorId, RealtimePayload.ZonesUpdated(zones[seniorId].orEmpty().toList()))
    log(seniorId, memberActor(member), EventPayload.ZoneChanged(zone.id, zone.name, change, member.user.id, member.user.displayName))
}

private fun Backend.ownCommand(call: ApplicationCall): Command {
    val (member, link) = linked(call)
    expireCommands(link.seniorId)
    return commands[call.parameters["commandId"]]?.takeIf { it.seniorId == link.seniorId && it.issuedBy == member.user.id }
        ?: problem(404, "not_found", "No such command")
}

private fun Backend.ownProposal(call: ApplicationCall): Proposal {
    val (member, link) = linked(call)
    return proposals[call.parameters["proposalId"]]?.takeIf { it.seniorId == link.seniorId && it.createdBy == member.user.id }
        ?: problem(404, "not_found", "No such proposal")
}
