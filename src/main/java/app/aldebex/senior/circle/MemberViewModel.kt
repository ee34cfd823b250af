/*
 * Drives the screen for one circle member chosen by linkId: on creation it loads the link, picks
 * starting grants and publishes everything through ui. Edits replace the grant with the matching
 * scope. For an active member each edit is written at once, while a pending request keeps its
 * edits in memory until approve sends them.
 */
package app.aldebex.senior.circle

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.aldebex.model.Grant
import app.aldebex.model.Grants
import app.aldebex.model.LinkStatus
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel(
    private val c: AppContainer,
    private val saved: SavedStateHandle,
    private val linkId: String,
) : ViewModel() {

    private val _ui = MutableStateFlow(MemberUi())
    val ui: StateFlow<MemberUi> = _ui

    init {
        viewModelScope.launch {
            val link = c.circle.link(linkId)
            // A pending request starts from what was actually asked for (or the suggested set if
            // nothing was asked for); everyone else from their current grants.
            val grants = when {
                // An unknown link still ends with loaded set to true, just with no grants.
                link == null -> emptyList()
                link.status == LinkStatus.PENDING ->
                    link.requestedGrants.ifEmpty { Grants.suggestedForNewMember() }
                else -> link.grants
            }
            _ui.value = MemberUi(link, completeGrants(grants, link?.status == LinkStatus.PENDING), loaded = true)
            if (link?.status == LinkStatus.PENDING) {
                // Only pending requests are announced aloud, at the voice rate of the current
                // blueprint.
                c.speaker.speak(
                    c.app.getString(R.string.link_request_spoken, link.memberName, link.relationLabel),
                    c.config.currentBlueprint().voice.rate,
                )
            }
        }
    }

    fun set(grant: Grant) {
        val current = _ui.value
        // Matching is by scope only, so a grant whose scope is not already in the list leaves the
        // list unchanged.
        val updated = current.grants.map { if (it.scope == grant.scope) grant else it }
        // Skip a redundant write for an active member.
        if (current.link?.status == LinkStatus.ACTIVE && updated == current.grants) return
        // The saved flag is cleared here and set again only by a finished write of these exact
        // grants.
        _ui.value = current.copy(grants = updated, saved = false)
        // A pending request is not persisted until it is approved.
        if (current.link?.status == LinkStatus.ACTIVE) save()
    }

    fun approve(onDone: () -> Unit): Job = viewModelScope.launch {
        // With no loaded link nothing happens and onDone is never called.
        val link = _ui.value.link ?: return@launch
        // Sends the in-memory grants, so edits made while the request was pending are included.
        c.circle.approve(link, _ui.value.grants)
        c.speaker.speak(c.app.getString(R.string.link_request_done, link.memberName))
        onDone()
    }

    fun reject(onDone: () -> Unit): Job = viewModelScope.launch {
        val link = _ui.value.link ?: return@launch
        c.circle.reject(link)
        onDone()
    }

    private fun save() {
        val grants = _ui.value.grants
        viewModelScope.launch {
            c.circle.updateGrants(linkId, grants)
            // If grants changed while this write ran (say A was sent, then the user picked B), B
            // differs from A and saved stays false until B's own write finishes.
            _ui.update { s -> if (s.grants == grants) s.copy(saved = true) else s }
        }
    }

    /**
     * Only toggles the flag; revoke does not check it.
     */
    fun askRevoke() = _ui.update { it.copy(confirmRevoke = true) }
    fun cancelRevoke() = _ui.update { it.copy(confirmRevoke = false) }

    /** Cuts immediately with no countdown. */
    fun revoke(onDone: () -> Unit): Job = viewModelScope.launch {
        // Uses linkId directly, so it does not depend on the loaded link.
        c.circle.revoke(linkId)
        onDone()
    }
}
