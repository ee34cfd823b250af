/*
 * Declares every backend call the senior app makes, grouped into session and links, config, device
 * reports, proposals, messages and activity, and media. All members suspend. Every member except
 * hasSession returns an ApiResult, so callers branch on the result type to tell success from
 * failure. appConfig is the only member with a body, so an implementation can skip it and callers
 * then get a NetworkError. Several writes take an idempotency key from the caller, who is
 * responsible for reusing it when the same write is retried.
 */
package app.aldebex.senior.remote

import app.aldebex.model.AppConfig
import app.aldebex.model.Command
import app.aldebex.model.CommandUpdateRequest
import app.aldebex.model.ConfigVersionAck
import app.aldebex.model.DoseLogUpload
import app.aldebex.model.Event
import app.aldebex.model.FamilyMessage
import app.aldebex.model.Heartbeat
import app.aldebex.model.Link
import app.aldebex.model.LinkCode
import app.aldebex.model.LinkDecisionRequest
import app.aldebex.model.LocationUpload
import app.aldebex.model.MediaMeta
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MoodCheckIn
import app.aldebex.model.Page
import app.aldebex.model.Proposal
import app.aldebex.model.ProposalDecisionRequest
import app.aldebex.model.PutConfigRequest
import app.aldebex.model.RaiseSosRequest
import app.aldebex.model.ResolveSosRequest
import app.aldebex.model.SafeZone
import app.aldebex.model.SeniorConfig
import app.aldebex.model.SeniorProfile
import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.SeniorRegistrationResponse
import app.aldebex.model.SeniorSendMessageRequest
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.SetupPackClaimResponse
import app.aldebex.model.SetupPackPreview
import app.aldebex.model.SosEvent
import app.aldebex.model.UpdateGrantsRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.model.ZoneTransitionReport
import app.aldebex.network.ApiResult

/**
 * The seam between the senior app and the backend.
 */
interface SeniorRemote {
    // --- session & link --------------------------------------------------------

    /** True once the device has stored credentials. */
    suspend fun hasSession(): Boolean

    /** Registers this install with the backend. */
    suspend fun register(request: SeniorRegistrationRequest): ApiResult<SeniorRegistrationResponse>
    /**
     * Reads this device's own profile. updateProfile returns the profile as it stands after the
     * change, so no follow-up read is needed.
     */
    suspend fun profile(): ApiResult<SeniorProfile>
    suspend fun updateProfile(request: UpdateSeniorProfileRequest): ApiResult<SeniorProfile>
    /**
     * A new LinkCode is created on each call; links lists the current links that decideLink and
     * updateGrants address by id.
     */
    suspend fun createLinkCode(): ApiResult<LinkCode>
    suspend fun links(): ApiResult<List<Link>>
    suspend fun decideLink(linkId: String, request: LinkDecisionRequest): ApiResult<Link>
    suspend fun updateGrants(linkId: String, request: UpdateGrantsRequest): ApiResult<Link>
    /**
     * Yields Unit, so nothing about the revoked link comes back; call links again to see the
     * remaining set.
     */
    suspend fun revokeLink(linkId: String): ApiResult<Unit>
    /**
     * Takes the same code as claimSetupPack, which adds a request body and an idempotency key.
     */
    suspend fun previewSetupPack(code: String): ApiResult<SetupPackPreview>
    suspend fun claimSetupPack(
        code: String,
        request: SetupPackClaimRequest,
        idempotencyKey: String,
    ): ApiResult<SetupPackClaimResponse>

    // --- config ----------------------------------------------------------------

    suspend fun config(): ApiResult<SeniorConfig>

    /** App-wide config; by default reports a network error. */
    suspend fun appConfig(): ApiResult<AppConfig> =
        ApiResult.NetworkError(UnsupportedOperationException("no config"))
    /**
     * Answers with only a ConfigVersionAck, not the full SeniorConfig, so a caller that needs the
     * stored config must call config again.
     */
    suspend fun putConfig(request: PutConfigRequest): ApiResult<ConfigVersionAck>

    // --- device --------------------------------------------------------------

    suspend fun heartbeat(heartbeat: Heartbeat, idempotencyKey: String): ApiResult<Unit>
    /**
     * Like heartbeat, this carries an idempotency key and returns Unit, so success tells the
     * caller nothing beyond acceptance.
     */
    suspend fun uploadLocations(upload: LocationUpload, idempotencyKey: String): ApiResult<Unit>
    suspend fun zones(): ApiResult<List<SafeZone>>
    suspend fun reportZoneTransition(
        report: ZoneTransitionReport,
        idempotencyKey: String,
    ): ApiResult<Unit>
    /**
     * Dose uploads take a key, but logMood below does not, so a retried mood check-in has no key
     * to match it to the first attempt.
     */
    suspend fun uploadDoses(upload: DoseLogUpload, idempotencyKey: String): ApiResult<Unit>
    suspend fun logMood(mood: MoodCheckIn): ApiResult<Unit>
    /**
     * raiseSos and resolveSos both return the SosEvent, and resolveSos addresses the event by its
     * sosId.
     */
    suspend fun raiseSos(request: RaiseSosRequest): ApiResult<SosEvent>
    suspend fun resolveSos(sosId: String, request: ResolveSosRequest): ApiResult<SosEvent>
    /**
     * openCommands returns a plain list; updateCommand changes one command by id and returns it as
     * updated.
     */
    suspend fun openCommands(): ApiResult<List<Command>>
    suspend fun updateCommand(commandId: String, request: CommandUpdateRequest): ApiResult<Command>

    // --- proposals -----------------------------------------------------------

    suspend fun proposals(): ApiResult<List<Proposal>>
    /**
     * Returns the Proposal after the decision, so its new state can be read without reloading
     * proposals.
     */
    suspend fun decideProposal(
        proposalId: String,
        request: ProposalDecisionRequest,
    ): ApiResult<Proposal>

    // --- messages & activity -------------------------------------------------

    suspend fun messages(): ApiResult<Page<FamilyMessage>>
    suspend fun markMessageRead(messageId: String): ApiResult<Unit>
    /**
     * Returns the FamilyMessage as the backend stored it, which the caller can use in place of its
     * local copy.
     */
    suspend fun sendMessage(request: SeniorSendMessageRequest): ApiResult<FamilyMessage>
    /**
     * Activity is also paged, returning Event items.
     */
    suspend fun activity(): ApiResult<Page<Event>>

    // --- media -----------------------------------------------------------------

    /** Upload a photo or voice message; returns the stored media's metadata. */
    suspend fun uploadMedia(
        meta: MediaUploadMeta,
        bytes: ByteArray,
        idempotencyKey: String,
    ): ApiResult<MediaMeta>

    /** Download a media item's bytes. */
    suspend fun downloadMedia(mediaId: String): ApiResult<ByteArray>
}
