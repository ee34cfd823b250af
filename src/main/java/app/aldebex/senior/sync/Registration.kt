package app.aldebex.senior.sync

import app.aldebex.model.SeniorRegistrationRequest
import app.aldebex.model.UpdateSeniorProfileRequest
import app.aldebex.network.ApiResult
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.data.SettingsStore
import app.aldebex.senior.remote.SeniorRemote

/**
 * Registers this install as a senior on the server, or re-adopts a record the server already
 * holds for the current session.
 */
class Registration(
    private val remote: SeniorRemote,
    private val settings: SettingsStore,
    private val config: ConfigRepository,
    private val appVersion: String,
    private val deviceModel: String?,
    private val osVersion: String?,
) {
    /** Invoked once this install has become registered. */
    var onRegistered: (() -> Unit)? = null

    suspend fun isRegistered(): Boolean {
        // A stored seniorId without a session does not count as registered.
        if (!remote.hasSession()) return false
        return settings.current().seniorId != null
    }

    /** Builds the profile update from the current settings and blueprint. */
    suspend fun profile(): UpdateSeniorProfileRequest {
        val state = settings.current()
        val blueprint = config.currentBlueprint()
        // The blueprint's addressAs, falling back to the display name, then to DEFAULT_NAME.
        val name = blueprint.addressAs.ifBlank { state.displayName }.ifBlank { DEFAULT_NAME }
        // If both addressAs and displayName are blank, both displayName and addressAs become
        // DEFAULT_NAME.
        return UpdateSeniorProfileRequest(
            displayName = state.displayName.ifBlank { name },
            addressAs = name,
            addressForm = blueprint.addressForm,
            accent = blueprint.accentColor,
            waveSeed = blueprint.waveSeed,
        )
    }

    /** Ensure registered. First re-adopts an existing record for the session, otherwise
     *  registers by the installation id. */
    suspend fun ensure(): Boolean {
        // An already registered install returns here without calling onRegistered again.
        if (isRegistered()) return true

        // A session without a stored senior id: reuse the server's record if it has one.
        if (remote.hasSession() && settings.current().seniorId == null) {
            // A failed or non-success profile lookup counts as no record, so the code falls
            // through to a fresh registration.
            val minted = (remote.profile() as? ApiResult.Success)?.value
            if (minted != null) {
                // The id is stored before onRegistered runs, so isRegistered() already returns
                // true inside the callback.
                settings.update { it.copy(seniorId = minted.id) }
                onRegistered?.invoke()
                return true
            }
        }

        val state = settings.current()
        val blueprint = config.currentBlueprint()
        // The blueprint's addressAs, falling back to the display name, then to DEFAULT_NAME.
        val name = blueprint.addressAs.ifBlank { state.displayName }.ifBlank { DEFAULT_NAME }
        val result = remote.register(
            SeniorRegistrationRequest(
                installationId = settings.installId(),
                displayName = state.displayName.ifBlank { name },
                preferredName = name,
                addressForm = blueprint.addressForm,
                appVersion = appVersion,
                deviceModel = deviceModel,
                osVersion = osVersion,
            ),
        )
        // On failure seniorId stays null, so the next ensure() call tries again from the start.
        if (result !is ApiResult.Success) return false
        settings.update { it.copy(seniorId = result.value.senior.id) }
        onRegistered?.invoke()
        return true
    }

    companion object {
        const val DEFAULT_NAME = "فانوس"
    }
}
