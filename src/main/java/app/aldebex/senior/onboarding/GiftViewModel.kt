/*
 * Runs the setup-pack gift screen: the user enters a code, the server returns a preview, the user
 * picks which grants to give the pack's creator, and the user claims it or declines. All screen
 * state is held in one GiftUi flow, and the code is also kept in SavedStateHandle. The expected
 * order is onCode, then check to load a preview, then accept or decline. accept either builds a
 * first configuration when onboarding is not done or merges the pack into the existing one, then
 * stores any returned link and speaks a confirmation.
 */
package app.aldebex.senior.onboarding

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.Grant
import app.aldebex.model.Grants
import app.aldebex.model.Prefs
import app.aldebex.model.SetupPackClaimRequest
import app.aldebex.model.SetupPackCode
import app.aldebex.network.ApiResult
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.circle.completeGrants
import app.aldebex.senior.core.Ids
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GiftViewModel(
  private val c: AppContainer,
  private val saved: SavedStateHandle,
  initialCode: String? = null,
) : ViewModel() {

  /**
   * A restored code goes through the same normalize-and-truncate step as onCode.
   */
  private val _ui = MutableStateFlow(GiftUi(code = SetupPackCode.normalize(saved["code"] ?: "").take(8)))
  val ui: StateFlow<GiftUi> = _ui

  init {
    // A code restored from saved state wins over initialCode, so recreation does not overwrite it
    // with the launch value.
    if (_ui.value.code.isEmpty() && initialCode != null) onCode(initialCode)
    viewModelScope.launch {
      // If reading settings fails, the screen treats the device as not yet configured.
      val configured = runCatching { c.settings.current().onboardingDone }.getOrDefault(false)
      _ui.update { it.copy(configured = configured) }
    }
  }

  fun onCode(v: String) {
    // Takes either a bare code or a link-like string: "x?code=1234-5678&y=1" becomes "1234-5678"
    // before normalizing; without "code=" the whole input is used.
    val digits = SetupPackCode.normalize(v.substringAfter("code=", v).substringBefore('&')).take(8)
    saved["code"] = digits
    _ui.update { it.copy(code = digits, error = null) }
  }

  fun check() {
    val code = _ui.value.code
    // An incomplete code does nothing; no error is shown.
    if (!SetupPackCode.isComplete(code)) return
    _ui.update { it.copy(loading = true, error = null) }
    viewModelScope.launch {
      if (!c.enableCircle()) { _ui.update { it.copy(loading = false, error = GiftError.OFFLINE) }; return@launch }
      when (val r = c.remote.previewSetupPack(code)) {
        is ApiResult.Success -> {
          val p = r.value
          _ui.update { it.copy(loading = false, preview = p, grants = completeGrants(p.requestedGrants, true)) }
          val people = PersianDigits.toPersian(p.contents.contacts.size)
          val meds = PersianDigits.toPersian(p.contents.medications.size)
          // The spoken summary leaves out the reminder count when the pack has no reminders.
          c.speaker.speak(
            if (p.contents.reminders.isEmpty()) text(
              R.string.gift_spoken,
              p.createdByName,
              people,
              meds,
            ) else text(
              R.string.gift_spoken_reminders,
              p.createdByName,
              people,
              meds,
              PersianDigits.toPersian(p.contents.reminders.size),
            ),
          )
        }
        is ApiResult.Failure -> _ui.update { it.copy(loading = false, error = errorOf(r)) }
        is ApiResult.NetworkError -> _ui.update { it.copy(loading = false, error = GiftError.OFFLINE) }
      }
    }
  }

  private fun text(
    id: Int,
    vararg args: Any,
  ): String = c.app.getString(id, *args)

  /**
   * Checks run in order, so a failure carrying "code_expired" with status 404 maps to EXPIRED, not
   * NOT_FOUND.
   */
  private fun errorOf(f: ApiResult.Failure): GiftError = when {
    f.code == "code_expired" || f.status == 410 -> GiftError.EXPIRED
    f.status == 409 -> GiftError.USED
    f.status == 429 -> GiftError.LOCKED
    f.code == "code_not_found" || f.status == 404 -> GiftError.NOT_FOUND
    else -> GiftError.GENERIC
  }

  fun setAcceptLink(v: Boolean) { _ui.update { it.copy(acceptLink = v) } }

  fun setGrant(grant: Grant) {
    _ui.update { ui -> ui.copy(grants = ui.grants.map { if (it.scope == grant.scope) grant else it }) }
  }

  /**
   * Clears the preview, code and errors but keeps the configured flag.
   */
  fun decline() { _ui.value = GiftUi(configured = _ui.value.configured) }

  /**
   * One key per code is kept in saved state, so repeated claims of the same code, including after
   * recreation, send the same key.
   */
  private fun claimKey(code: String): String =
    saved["claimKey:$code"] ?: Ids.new().also { saved["claimKey:$code"] = it }

  /** Claims the pack, merges its contents into the config and speaks the result. [onApplied] receives whether onboarding was already done. */
  fun accept(onApplied: (onboardingWasDone: Boolean) -> Unit) {
    // Does nothing until check has produced a preview.
    val preview = _ui.value.preview ?: return
    _ui.update { it.copy(loading = true) }
    viewModelScope.launch {
      val accept = _ui.value.acceptLink
      // Grants are sent only when the user accepted the link; otherwise an empty list is sent.
      val chosen = if (accept) Grants.normalize(_ui.value.grants) else emptyList()
      val r = c.remote.claimSetupPack(preview.code, SetupPackClaimRequest(accept, chosen), claimKey(preview.code))
      if (r !is ApiResult.Success) {
        // Any non-success result that is not a Failure is shown as OFFLINE.
        _ui.update { it.copy(loading = false, error = (r as? ApiResult.Failure)?.let { f -> errorOf(f) } ?: GiftError.OFFLINE) }
        return@launch
      }
      val contents = r.value.contents
      val author = BlueprintAuthor(kind = BlueprintAuthorKind.SETUP_PACK, name = preview.createdByName)
      // Read before the config is written, so onApplied receives the state from before this claim.
      val configured = c.settings.current().onboardingDone

      // The merge is computed in both branches; the first-run branch uses only its lists.
      val merged = GiftMerge.merge(c.config.snapshot(), contents) { Ids.new() }
      if (!configured) {
        // Medication use is set when the pack brings medications or the template already implies
        // it.
        val guess = AbilityProfile.fromTemplate(contents.template)
          .let { p -> p.copy(lifestyle = p.lifestyle.copy(takesMedication = contents.medications.isNotEmpty() || p.lifestyle.takesMedication)) }
        val prefs = Prefs(
          addressAs = contents.addressAs,
          addressForm = contents.addressForm,
          modules = contents.modules,
          setupPackOnboardingCompleted = true,
        )
        val blueprint = BlueprintEngine.compose(guess, prefs, now = c.clock.now()).copy(author = author)
        c.config.initialize(blueprint, prefs, merged.contacts, merged.medications, merged.reminders)
        c.settings.update {
          it.copy(
            abilityProfile = guess,
            displayName = contents.addressAs,
          )
        }
      } else if (!merged.addsNothing) {
        // Runs only when the merge adds something; if applying fails, the link is not stored and
        // nothing is spoken.
        val outcome = c.config.applyChanges(merged.changes, author)
        if (outcome !is ConfigApplyResult.Applied) {
          _ui.update { it.copy(loading = false, error = GiftError.GENERIC) }
          return@launch
        }
      }

      r.value.link?.let {
        c.circle.upsert(it)
        // Grants are pushed only when the link was accepted and the server's grants differ from
        // the chosen ones after both are completed.
        if (accept && completeGrants(it.grants) != completeGrants(chosen))
          c.circle.updateGrants(it.id, chosen)
      }
      c.speaker.speak(text(R.string.gift_applied))
      _ui.update { it.copy(loading = false) }
      onApplied(configured)
    }
  }
}
