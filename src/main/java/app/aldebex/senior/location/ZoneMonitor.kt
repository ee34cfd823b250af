package app.aldebex.senior.location

import app.aldebex.model.LocationFix
import app.aldebex.model.LocationReason
import app.aldebex.model.LocationUpload
import app.aldebex.model.SafeZone
import app.aldebex.model.ZoneTransitionReport
import app.aldebex.model.aldebexJson
import app.aldebex.senior.data.Outbox
import app.aldebex.senior.data.OutboxKind
import app.aldebex.senior.data.ZoneDao
import app.aldebex.senior.data.ZoneRow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps the family's safe zones with the senior's last known side of each, checks every live
 * fix against them ([ZoneDetector]) and reports each ENTER/EXIT through the outbox. Zones are
 * only checked while live sharing runs, since only then do fixes arrive.
 */
class ZoneMonitor(
    private val dao: ZoneDao,
    private val outbox: Outbox,
) {
    private val json = aldebexJson

    /** A replace and a fix never interleave, so no inside flag is lost between them. */
    private val mutex = Mutex()

    /** Takes the server's zone set; a zone that stays keeps the side it was last seen on. */
    suspend fun replace(zones: List<SafeZone>) = mutex.withLock {
        val inside = dao.all().associate { it.id to it.inside }
        dao.replace(
            zones.map { zone ->
                ZoneRow(zone.id, json.encodeToString(SafeZone.serializer(), zone), inside[zone.id])
            },
        )
    }

    /** Checks a live fix: stores the side of each zone and queues every transition. */
    suspend fun onFix(fix: LocationFix) = mutex.withLock {
        val rows = dao.all()
        // Rows that fail to decode take no part.
        val zones = rows.mapNotNull { row ->
            runCatching { json.decodeFromString(SafeZone.serializer(), row.json) }.getOrNull()
        }
        val previous = rows.associate { it.id to it.inside }
        val result = ZoneDetector.evaluate(zones, previous, fix)
        for ((id, now) in result.inside) {
            if (now != previous[id]) dao.setInside(id, now)
        }
        for (report in result.transitions) {
            outbox.enqueue(OutboxKind.ZONE_TRANSITION, ZoneTransitionReport.serializer(), report)
        }
    }

    /** Queues a live fix for the members who watch live. */
    suspend fun uploadLive(fix: LocationFix) {
        outbox.enqueue(
            OutboxKind.LOCATIONS,
            LocationUpload.serializer(),
            LocationUpload(points = listOf(fix), reason = LocationReason.LIVE),
        )
    }
}
