package app.aldebex.engine.blueprint

import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor

/**
 * The stored blueprint versions, in any order. History is append-only: a rollback brings an
 * earlier version back as a new, newest version.
 */
class BlueprintHistory(versions: List<Blueprint>) {

    /** A rollback's result: the earlier blueprint, restamped as the next version. */
    data class Rollback(val blueprint: Blueprint)

    private val byVersion: List<Blueprint> = versions.sortedBy { it.version }

    fun find(version: Int): Blueprint? = byVersion.lastOrNull { it.version == version }

    /** The newest version, null when nothing is stored. */
    val current: Blueprint? get() = byVersion.lastOrNull()

    /** The version before the newest, null with fewer than two. */
    val previous: Blueprint? get() = byVersion.getOrNull(byVersion.size - 2)

    /**
     * Version [version] brought back as the version after the current one, made at [now] by
     * [author]. Throws for a version that isn't stored.
     */
    fun rollbackTo(version: Int, now: Long, author: BlueprintAuthor): Rollback {
        val earlier = requireNotNull(find(version)) { "no blueprint version $version" }
        val next = (current?.version ?: 0) + 1
        return Rollback(earlier.copy(version = next, createdAt = now, author = author))
    }
}
