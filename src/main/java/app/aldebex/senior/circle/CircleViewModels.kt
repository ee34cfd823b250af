/*
 * Returns exactly one grant per Scope entry, in entry order: normalized grants are keyed by scope,
 * missing scopes get their kind's OFF value, and for a proposal talk scopes become OFF toggles
 * even when granted.
 */
package app.aldebex.senior.circle

import app.aldebex.model.EditMode
import app.aldebex.model.Grant
import app.aldebex.model.Grants
import app.aldebex.model.LocationMode
import app.aldebex.model.Scope
import app.aldebex.model.ScopeKind
import app.aldebex.model.TalkScopes

/**
 * 全スコープ分の許可を返す。無いスコープは種類ごとの OFF で補い、
 * proposal のときは会話系のスコープを常に OFF にする
 */
fun completeGrants(grants: List<Grant>, proposal: Boolean = false): List<Grant> {
    // If several grants share a scope, associateBy keeps the last.
    val byScope = Grants.normalize(grants).associateBy { it.scope }
    return Scope.entries.map { s ->
        when {
            proposal && TalkScopes.isTalk(s) -> Grant.toggle(s, false)
            else -> byScope[s] ?: when (s.kind) {
                ScopeKind.LOCATION -> Grant.location(LocationMode.OFF)
                ScopeKind.EDIT -> Grant.edit(s, EditMode.OFF)
                ScopeKind.TOGGLE -> Grant.toggle(s, false)
            }
        }
    }
}
