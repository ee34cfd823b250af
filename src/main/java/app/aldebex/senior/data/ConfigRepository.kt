package app.aldebex.senior.data

import app.aldebex.engine.blueprint.AbilityProfile
import app.aldebex.engine.blueprint.BlueprintEngine
import app.aldebex.engine.blueprint.BlueprintHistory
import app.aldebex.engine.blueprint.ConfigApplier
import app.aldebex.engine.blueprint.ConfigApplyResult
import app.aldebex.model.Blueprint
import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Prefs
import app.aldebex.model.Reminder
import app.aldebex.model.SeniorConfig
import app.aldebex.model.aldebexJson
import app.aldebex.senior.core.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The single door to the senior's configuration: the current [Blueprint], contacts, medications,
 * reminders, prefs and the version history used for rollback.
 *
 * Config mutations write the new config to Room, then enqueue a `config.put` into the [Outbox]
 * and notify the listeners registered with [addListener].
 */
class ConfigRepository(
    db: SeniorDatabase,
    private val outbox: Outbox,
    private val clock: Clock,
) {

    private val dao = db.config()
    private val json = aldebexJson
    private val mutex = Mutex()

    /** Observers notified after any change to the senior's configuration. */
    private val listeners = CopyOnWriteArrayList<suspend (SeniorConfig) -> Unit>()

    /**
     * CopyOnWriteArrayList lets listeners be added while a notification loop iterates. Nothing
     * removes them.
     */
    fun addListener(listener: suspend (SeniorConfig) -> Unit) {
        listeners.add(listener)
    }

    // ──────────────────────────── reactive reads ────────────────────────────

    /**
     * The active Blueprint. Falls back to [DEFAULT_BLUEPRINT] when nothing is stored or the
     * stored row can't be decoded.
     */
    val blueprint: Flow<Blueprint> =
        dao.currentBlueprint().map { row -> row?.let(::decodeBlueprint) ?: DEFAULT_BLUEPRINT }
            .distinctUntilChanged()

    /**
     * Rows that fail to decode are dropped, so the list can be shorter than the stored table.
     */
    val contacts: Flow<List<SeniorContact>> =
        dao.contacts().map { rows -> rows.mapNotNull(::decodeContact) }

    val medications: Flow<List<MedicationItem>> =
        dao.medications().map { rows -> rows.mapNotNull(::decodeMed) }

    val reminders: Flow<List<Reminder>> =
        dao.reminders().map { rows -> rows.mapNotNull(::decodeReminder) }

    val prefs: Flow<Prefs> =
        dao.meta().map { row -> row?.let(::decodePrefs) ?: Prefs() }

    /** All stored Blueprint versions. */
    val history: Flow<List<Blueprint>> =
        dao.blueprintHistory().map { rows -> rows.mapNotNull(::decodeBlueprint) }

    // ──────────────────────────── one-shot reads ────────────────────────────

    suspend fun currentBlueprint(): Blueprint =
        dao.currentBlueprintNow()?.let(::decodeBlueprint) ?: DEFAULT_BLUEPRINT

    suspend fun contactsNow(): List<SeniorContact> = dao.contactsNow().mapNotNull(::decodeContact)

    suspend fun medicationsNow(): List<MedicationItem> = dao.medicationsNow().mapNotNull(::decodeMed)

    suspend fun remindersNow(): List<Reminder> = dao.remindersNow().mapNotNull(::decodeReminder)

    /** True once a Blueprint is stored. */
    suspend fun isInitialized(): Boolean = dao.currentBlueprintNow() != null

    /** Assemble the full [SeniorConfig] from storage. */
    suspend fun snapshot(): SeniorConfig {
        // A missing meta row yields version 0, so the first write stores version 1.
        val meta = dao.metaNow()
        return SeniorConfig(
            version = meta?.version ?: 0,
            contacts = contactsNow().map { it.contact },
            reminders = remindersNow(),
            medications = medicationsNow().map { it.plan },
            prefs = meta?.let(::decodePrefs) ?: Prefs(),
            blueprint = currentBlueprint(),
            updatedAt = meta?.updatedAt ?: 0L,
        )
    }

    /** Version history for the rollback screen. */
    suspend fun history(): BlueprintHistory =
        BlueprintHistory(dao.blueprintsNow().mapNotNull(::decodeBlueprint))

    /** The stored server version, 0 when no meta row exists. */
    suspend fun serverVersion(): Int = dao.metaNow()?.serverVersion ?: 0

    // ──────────────────────────── writes ────────────────────────────

    /**
     * Record that [version] has been pushed. When it differs from the stored config version the
     * stored config is renumbered to [version]; otherwise the server version is set to it.
     * Does nothing when no meta row exists.
     */
    suspend fun markPushed(version: Int) {
        // With no meta row there is nothing to renumber or mark, so the call returns early.
        mutex.withLock {
            val current = dao.metaNow()?.version ?: return
            if (version != current) dao.renumber(version) else dao.setServerVersion(version)
        }
    }

    /** Seed the server version directly, without enqueueing a `config.put`. */
    suspend fun setServerVersion(version: Int) {
        mutex.withLock { dao.setServerVersion(version) }
    }

    /**
     * Apply [changes] as a new revision and persist + enqueue the result.
     *
     * Returns [ConfigApplyResult.Rejected] without touching storage when the applier rejects the
     * changes. The Blueprint is written to history only when it actually changed.
     */
    suspend fun applyChanges(
        changes: List<ConfigChange>,
        author: BlueprintAuthor,
        photos: Map<String, String?> = emptyMap(),
        prefs: ((Prefs) -> Prefs)? = null,
    ): ConfigApplyResult {
        // The lock covers snapshot, apply and persist, so two concurrent writers cannot build on
        // the same snapshot and lose a revision. afterChange runs outside it because Mutex is not
        // reentrant: a listener that writes back through this repository would otherwise deadlock.
        val computed = mutex.withLock {
            val applied = ConfigApplier.apply(snapshot(), changes, author, clock.now())
            when (applied) {
                is ConfigApplyResult.Rejected -> applied
                is ConfigApplyResult.Applied -> {
                    // The prefs transform runs on the applier's output, so it sees any prefs the
                    // changes already set.
                    val next = if (prefs != null) applied.config.copy(prefs = prefs(applied.config.prefs)) else applied.config
                    persist(next, applied.blueprintChanged, photos)
                    ConfigApplyResult.Applied(next, applied.blueprintChanged)
                }
            }
        }
        // A rejected change never reaches the outbox or the listeners, matching the untouched
        // storage.
        if (computed is ConfigApplyResult.Applied) afterChange(computed.config)
        return computed
    }

    /**
     * Replace the Blueprint outright as a new version and push it. Used by a rollback. The
     * safety floor is enforced on the stored copy.
     */
    suspend fun replaceBlueprint(blueprint: Blueprint, prefs: Prefs? = null): Blueprint {
        val computed = mutex.withLock {
            val base = snapshot()
            val hadBlueprint = dao.currentBlueprintNow() != null
            // The stored chain decides the number, not the incoming copy. With version 7 stored, a
            // rolled-back version 3 is saved as 8. With nothing stored, an incoming version 0
            // becomes 1 and an incoming 4 stays 4.
            val version = if (hadBlueprint) base.blueprint.version + 1 else maxOf(1, blueprint.version)
            val stamped = BlueprintEngine.enforceSafetyFloor(
                blueprint.copy(version = version, createdAt = clock.now()),
            )
            val config = base.copy(
                version = base.version + 1,
                prefs = prefs ?: base.prefs,
                blueprint = stamped,
                updatedAt = clock.now(),
            )
            persist(config, writeBlueprint = true, photos = emptyMap())
            config
        }
        afterChange(computed)
        return computed.blueprint
    }

    /**
     * Roll back to a previous Blueprint **version** by re-applying it as the newest one.
     *
     * History is append-only: a rollback is stored as a new, newest version authored as
     * ROLLBACK, never as a rewrite of history.
     */
    suspend fun rollbackTo(version: Int): Blueprint? {
        val history = history()
        // An unknown version, or an empty history, returns null and writes nothing.
        history.find(version) ?: return null
        history.current ?: return null
        val rolled = history.rollbackTo(version, clock.now(), BlueprintAuthor(BlueprintAuthorKind.ROLLBACK))
        return replaceBlueprint(rolled.blueprint)
    }

    /** Roll back to the version one before current. No-op (null) if there is no prior version. */
    suspend fun rollbackToPrevious(): Blueprint? {
        // previous is null with fewer than two stored versions, so there is nothing to roll back
        // to.
        val prev = history().previous ?: return null
        return rollbackTo(prev.version)
    }

    /** Update on-watch preferences as a new config version, without writing a Blueprint version. */
    suspend fun updatePrefs(transform: (Prefs) -> Prefs) {
        val updated = mutex.withLock {
            val base = snapshot()
            // writeBlueprint is false, so the Blueprint history and its version number stay as
            // they were.
            val config = base.copy(version = base.version + 1, prefs = transform(base.prefs), updatedAt = clock.now())
            persist(config, writeBlueprint = false, photos = emptyMap())
            config
        }
        afterChange(updated)
    }

    /**
     * Initial population. Writes Blueprint version 1 when none is stored yet, otherwise the next
     * version; lists passed as null keep what is already stored.
     */
    suspend fun initialize(
        blueprint: Blueprint,
        prefs: Prefs,
        contacts: List<Contact>? = null,
        medications: List<MedicationPlan>? = null,
        reminders: List<Reminder>? = null,
    ): SeniorConfig {
        val computed = mutex.withLock {
            val base = snapshot()
            val hadBlueprint = dao.currentBlueprintNow() != null
            // Unlike replaceBlueprint, an empty store always starts at 1, whatever version the
            // passed Blueprint carries.
            val version = if (hadBlueprint) base.blueprint.version + 1 else 1
            val stamped = BlueprintEngine.enforceSafetyFloor(
                blueprint.copy(version = version, createdAt = clock.now()),
            )
            val config = base.copy(
                version = base.version + 1,
                contacts = contacts ?: base.contacts,
                reminders = reminders ?: base.reminders,
                medications = medications ?: base.medications,
                prefs = prefs,
                blueprint = stamped,
                updatedAt = clock.now(),
            )
            persist(config, writeBlueprint = true, photos = emptyMap())
            config
        }
        afterChange(computed)
        return computed
    }

    /**
     * Update a contact's locally-stored photo path without otherwise changing the contact, then
     * notify listeners. No `config.put` is enqueued.
     */
    suspend fun setContactPhoto(id: String, path: String?) {
        // Only the photo path changes. No config.put is enqueued, so this path is not pushed.
        val current = mutex.withLock {
            dao.setContactPhoto(id, path)
            snapshot()
        }
        // Each listener is isolated, so one that throws does not keep the others from being
        // called.
        for (listener in listeners) runCatching { listener(current) }
    }

    // ──────────────────────────── internals ────────────────────────────

    /**
     * Write [config] as the new current state. [writeBlueprint] controls whether the blueprint
     * joins history: `false` for prefs-only changes, so they do not mint a Blueprint version.
     * Either way the stored meta version reflects [config].version.
     */
    private suspend fun persist(
        config: SeniorConfig,
        writeBlueprint: Boolean,
        photos: Map<String, String?>,
    ) {
        // Existing photo paths are read before replaceAll writes the new rows, so ids missing from
        // photos can keep their path.
        val existingContactPhotos = dao.contactsNow().associate { it.id to it.photoPath }
        val existingMedPhotos = dao.medicationsNow().associate { it.id to it.photoPath }

        // Sorts by order first and list position second. Order 2 at index 5 gives 2005. This stays
        // unambiguous only while the list has fewer than 1000 entries.
        val contactRows = config.contacts.mapIndexed { i, contact ->
            ContactRow(
                id = contact.id,
                sortOrder = contact.order * 1000 + i,
                json = json.encodeToString(Contact.serializer(), contact),
                photoPath = persistPath(photos, contact.id, existingContactPhotos),
            )
        }
        val reminderRows = config.reminders.map { reminder ->
            ReminderRow(reminder.id, json.encodeToString(Reminder.serializer(), reminder))
        }
        val medRows = config.medications.map { plan ->
            MedicationRow(
                id = plan.id,
                json = json.encodeToString(MedicationPlan.serializer(), plan),
                photoPath = persistPath(photos, plan.id, existingMedPhotos),
            )
        }

        // serverVersion is copied from the stored meta so a local write never changes what the
        // server is known to hold.
        val meta = ConfigMetaRow(
            // The version rides with its config.
            version = config.version,
            prefsJson = json.encodeToString(Prefs.serializer(), config.prefs),
            updatedAt = config.updatedAt,
            serverVersion = dao.metaNow()?.serverVersion ?: 0,
        )
        val blueprintRow = if (writeBlueprint) {
            BlueprintRow(
                version = config.blueprint.version,
                json = json.encodeToString(Blueprint.serializer(), config.blueprint),
                createdAt = config.blueprint.createdAt,
            )
        } else {
            null
        }
        // All rows are written in one call. The prune after it, for version 60, passes 11, which
        // keeps versions 11 through 60.
        dao.replaceAll(contactRows, reminderRows, medRows, meta, blueprintRow)
        // Keep only the newest 50 Blueprint versions.
        if (blueprintRow != null) dao.pruneBlueprints(blueprintRow.version - 50 + 1)
    }

    /**
     * The path to persist for [id]. A key PRESENT in [photos] means the caller had decided about
     * that entity's photo — even setting it to null (clear). A key ABSENT from [photos] means no
     * decision was made; in that case the existing on-disk path is preserved.
     */
    private fun persistPath(
        photos: Map<String, String?>,
        id: String,
        existing: Map<String, String?>,
    ): String? = if (photos.containsKey(id)) photos[id] else existing[id]

    private suspend fun afterChange(config: SeniorConfig) {
        // The config.put is enqueued only after the local commit.
        outbox.enqueueConfigPut()
        // The write is already committed here. A failing listener neither undoes it nor stops the
        // remaining listeners.
        for (listener in listeners) runCatching { listener(config) }
    }

    // ──────────────────────────── row decoding ────────────────────────────
    // Undecodable rows are skipped rather than crashing the whole flow. Internal, so the mapped
    // flows and collectors of this package decode the same way.

    internal fun decodeBlueprint(row: BlueprintRow): Blueprint? =
        runCatching { json.decodeFromString(Blueprint.serializer(), row.json) }.getOrNull()

    /**
     * The stored photo path travels beside the decoded contact rather than inside its JSON.
     */
    internal fun decodeContact(row: ContactRow): SeniorContact? =
        runCatching { SeniorContact(json.decodeFromString(Contact.serializer(), row.json), row.photoPath) }.getOrNull()

    internal fun decodeMed(row: MedicationRow): MedicationItem? =
        runCatching { MedicationItem(json.decodeFromString(MedicationPlan.serializer(), row.json), row.photoPath) }.getOrNull()

    internal fun decodeReminder(row: ReminderRow): Reminder? =
        runCatching { json.decodeFromString(Reminder.serializer(), row.json) }.getOrNull()

    /**
     * Unlike the row decoders, this never yields null. Unreadable prefs fall back to defaults.
     */
    internal fun decodePrefs(row: ConfigMetaRow): Prefs =
        runCatching { json.decodeFromString(Prefs.serializer(), row.prefsJson) }.getOrElse { Prefs() }

    companion object {
        /**
         * Fallback Blueprint used while nothing is stored: the engine's composition for a
         * default ability profile and default prefs, with a fixed accent color.
         */
        val DEFAULT_BLUEPRINT: Blueprint = BlueprintEngine.compose(
            profile = AbilityProfile(),
            prefs = Prefs(),
        ).copy(accentColor = "#0A6B6B")

        /** Author of the senior's own edits. */
        val SENIOR: BlueprintAuthor = BlueprintAuthor(BlueprintAuthorKind.SENIOR)
    }
}
