/*
 * Implements SeniorRemote by passing each call on to the shared AldebexApi. Most calls go through
 * its device API. The exceptions are registration (auth API), app-wide config (system API) and
 * media upload and download (media API). The only local state is the token store, and only
 * hasSession reads it. Every method hands back the ApiResult from the network layer as is, with no
 * retry or remapping. Idempotency keys pass through unchanged, so callers decide when a key is new
 * and when it is reused.
 */
package app.aldebex.senior.remote

import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.Heartbeat
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LocationUpload
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.PutConfigRequest
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.model.ZoneTransitionReport
import app.aldebex.network.AldebexApi
import app.aldebex.network.DeviceApi
import app.aldebex.network.TokenStore

/** Backend implementation: delegates calls to the shared network [AldebexApi]. */
class ApiSeniorRemote(
    private val api: AldebexApi,
    private val tokens: TokenStore,
) : SeniorRemote {
    /**
     * A getter, not a stored field, so api.device is read again on every call. The short name
     * keeps the delegations below on one line.
     */
    private val d: DeviceApi get() = api.device

    /**
     * Only checks that the token store returns a non-null value. Nothing is checked with the
     * backend, so a stored token the server no longer accepts still counts as a session.
     */
    override suspend fun hasSession() = tokens.get() != null

    /**
     * The installation id is read from the request and also passed as its own argument, so callers
     * must set it in the request before registering.
     */
    override suspend fun register(request: SeniorRegistrationRequest) =
        api.auth.registerSenior(request, request.installationId)

    override suspend fun profile() = d.me()
    override suspend fun updateProfile(request: UpdateSeniorProfileRequest) = d.updateMe(request)
    override suspend fun createLinkCode() = d.createLinkCode()
    override suspend fun links() = d.links()
    override suspend fun decideLink(linkId: String, request: LinkDecisionRequest) =
        d.decideLink(linkId, request)

    override suspend fun updateGrants(linkId: String, request: UpdateGrantsRequest) =
        d.updateGrants(linkId, request)

    override suspend fun revokeLink(linkId: String) = d.revokeLink(linkId)
    override suspend fun previewSetupPack(code: String) = d.previewSetupPack(code)

    /**
     * The code and the idempotency key go through unchanged; retrying the claim with the same key
     * is up to the caller.
     */
    override suspend fun claimSetupPack(
        code: String,
        request: SetupPackClaimRequest,
        idempotencyKey: String
    ) = d.claimSetupPack(code, request, idempotencyKey)

    override suspend fun config() = d.config()
    /**
     * Overrides the interface default that always reports a NetworkError, so this backend serves
     * real app config from the system API.
     */
    override suspend fun appConfig() = api.system.config()
    override suspend fun putConfig(request: PutConfigRequest) = d.putConfig(request)

    override suspend fun heartbeat(heartbeat: Heartbeat, idempotencyKey: String) =
        d.heartbeat(heartbeat, idempotencyKey)

    override suspend fun uploadLocations(upload: LocationUpload, idempotencyKey: String) =
        d.uploadLocations(upload, idempotencyKey)

    override suspend fun zones() = d.zones()

    override suspend fun reportZoneTransition(
        report: ZoneTransitionReport,
        idempotencyKey: String
    ) = d.reportZoneTransition(report, idempotencyKey)

    override suspend fun uploadDoses(upload: DoseLogUpload, idempotencyKey: String) =
        d.uploadDoses(upload, idempotencyKey)

    override suspend fun logMood(mood: MoodCheckIn) = d.logMood(mood)
    override suspend fun raiseSos(request: RaiseSosRequest) = d.raiseSos(request)
    override suspend fun resolveSos(sosId: String, request: ResolveSosRequest) =
        d.resolveSos(sosId, request)

    override suspend fun openCommands() = d.openCommands()
    override suspend fun updateCommand(commandId: String, request: CommandUpdateRequest) =
        d.updateCommand(commandId, request)

    override suspend fun proposals() = d.proposals()
    override suspend fun decideProposal(proposalId: String, request: ProposalDecisionRequest) =
        d.decideProposal(proposalId, request)

    override suspend fun messages() = d.messages()
    override suspend fun markMessageRead(messageId: String) = d.markMessageRead(messageId)
    /**
     * This write takes no separate idempotency key. Instead, the request's own clientId is passed
     * as the second argument, so it must be set before sending.
     */
    override suspend fun sendMessage(request: SeniorSendMessageRequest) =
        d.sendMessage(request, request.clientId)

    override suspend fun activity() = d.activity()

    /**
     * The upload file name depends only on meta.kind: VOICE becomes "voice.m4a" and any other kind
     * becomes "photo.jpg". The bytes are never inspected, so a wrong kind gives a wrong name.
     */
    override suspend fun uploadMedia(
        meta: MediaUploadMeta,
        bytes: ByteArray,
        idempotencyKey: String,
    ) = api.media.upload(
        meta,
        bytes,
        if (meta.kind == MediaKind.VOICE) "voice.m4a" else "photo.jpg",
        idempotencyKey,
    )

    /**
     * Returns the stored bytes for this id; unlike upload, no metadata or key is involved.
     */
    override suspend fun downloadMedia(mediaId: String) = api.media.download(mediaId)
}
