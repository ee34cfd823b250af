/*
 * Checks the value rules of the model types without any network. It covers minute arithmetic on
 * TimeOfDay, the Weekday order, schedule decoding, grant normalization and expiry, pending talk
 * asks, the ConfigChange wire form and setup pack codes. Each test builds plain values and
 * compares them with expected ones, so the assertions also serve as the specification of these
 * types. Only the TimeOfDay test touches shared state, the JVM default locale, and it restores
 * that in a finally block.
 */
package app.aldebex.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.DayOfWeek
import java.util.Locale

/** The rules the model types hold on their own: time of day, weekdays, schedules, grants, codes. */
class ModelRulesTest {

    @Test
    fun timeOfDayWrapsOrdersAndPrintsLatinHHmm() {
        // ofMinutes wraps around a day in both directions: -60 becomes 1440 - 60 = 1380 minutes,
        // which is 23:00, and 1440 + 75 lands on 01:15.
        assertEquals(TimeOfDay(23, 0), TimeOfDay.ofMinutes(-60))
        assertEquals(TimeOfDay(23, 59), TimeOfDay.ofMinutes(-1))
        assertEquals(TimeOfDay(0, 0), TimeOfDay.ofMinutes(1440))
        assertEquals(TimeOfDay(1, 15), TimeOfDay.ofMinutes(1440 + 75))
        // minutesOfDay is hour * 60 + minute: 8 * 60 + 15 = 495.
        assertEquals(495, TimeOfDay(8, 15).minutesOfDay)

        val times = listOf(TimeOfDay(20, 0), TimeOfDay(8, 30), TimeOfDay(8, 5), TimeOfDay(0, 0))
        // Sorting follows minutesOfDay, so 08:05 (485) comes before 08:30 (510) even though both
        // have hour 8.
        assertEquals(listOf(TimeOfDay(0, 0), TimeOfDay(8, 5), TimeOfDay(8, 30), TimeOfDay(20, 0)), times.sorted())

        val before = Locale.getDefault()
        // Under a Persian default locale, locale-aware formatting would print Persian digits, but
        // toString must still give Latin HH:mm.
        Locale.setDefault(Locale.forLanguageTag("fa-IR"))
        try {
            assertEquals("07:05", TimeOfDay(7, 5).toString())
            assertEquals("23:00", TimeOfDay.ofMinutes(-60).toString())
        } finally {
            // Restores the default so later tests in the same JVM do not run under the Persian
            // locale.
            Locale.setDefault(before)
        }
    }

    @Test
    fun weekdayFollowsIsoNumbersInPersianOrder() {
        // DayOfWeek.value uses ISO numbering, 1 for Monday through 7 for Sunday; fromIso must map
        // each number to the Weekday named by that day's first three letters, so 6 gives SAT.
        for (day in DayOfWeek.entries) {
            assertEquals(day.name.take(3), Weekday.fromIso(day.value).name)
        }
        // Declaration order starts the week on Saturday, so entries and any ordering by ordinal
        // follow that week rather than ISO order.
        assertEquals(listOf("SAT", "SUN", "MON", "TUE", "WED", "THU", "FRI"), Weekday.entries.map { it.name })
    }

    @Test
    fun storedSchedulesDecodeAsOneOffOrRepeating() {
        // A stored schedule with times and days and no oneOffAt must decode as repeating and keep
        // its day set.
        val repeating = aldebexJson.decodeFromString(
            Schedule.serializer(),
            """{"times":[{"hour":8,"minute":0}],"days":["SAT","MON"]}""",
        )
        assertFalse(repeating.isOneOff)
        assertEquals(setOf(Weekday.SAT, Weekday.MON), repeating.days)

        val once = Schedule(oneOffAt = 1_700_000_000_000L)
        val json = aldebexJson.encodeToString(Schedule.serializer(), once)
        // isOneOff is not written to JSON; as the next assertion shows, it is recovered from
        // oneOffAt on decode.
        assertFalse(json.contains("isOneOff"))
        assertTrue(aldebexJson.decodeFromString(Schedule.serializer(), json).isOneOff)
    }

    @Test
    fun normalizeKeepsOneGrantPerScopeShapedByItsKind() {
        // Inputs that break the rules: a repeated scope, a location grant carrying an edit mode, a
        // toggle scope carrying a location mode, and an edit scope with no edit mode.
        val messy = listOf(
            Grant(Scope.STATUS_VIEW, enabled = true),
            Grant(Scope.LOCATION, location = LocationMode.LIVE, edit = EditMode.AUTO, enabled = false),
            Grant(Scope.CONTACTS_EDIT, enabled = true),
            Grant(Scope.PHOTO_REQUEST, location = LocationMode.ASK, enabled = true),
            Grant(Scope.STATUS_VIEW, enabled = false),
        )
        // The expected list shows the rules. The repeated STATUS_VIEW ends disabled, as its later
        // entry was. LOCATION drops its edit mode and is enabled because of LIVE, even though it
        // came in disabled. CONTACTS_EDIT gets edit OFF and is disabled. PHOTO_REQUEST drops its
        // location mode. The result is not in input order.
        val normal = Grants.normalize(messy)
        assertEquals(
            listOf(
                Grant(Scope.LOCATION, location = LocationMode.LIVE, enabled = true),
                Grant(Scope.PHOTO_REQUEST, enabled = true),
                Grant(Scope.CONTACTS_EDIT, edit = EditMode.OFF, enabled = false),
                Grant(Scope.STATUS_VIEW, enabled = false),
            ),
            normal,
        )
        // Normalizing twice changes nothing, so an already normal list may be passed in again.
        assertEquals(normal, Grants.normalize(normal))
    }

    @Test
    fun grantSetDropsExpiredGrantsAndTreatsMissingScopesAsOff() {
        val now = 10_000L
        val set = GrantSet(
            listOf(
                Grant.location(LocationMode.LIVE).copy(expiresAt = now),
                Grant.edit(Scope.MEDS_EDIT, EditMode.ASK).copy(expiresAt = now + 1),
                Grant.toggle(Scope.DEVICE_RING, true),
            ),
            now,
        )
        // The location grant expires exactly at now and is dropped, so expiresAt equal to now
        // counts as expired, and location falls back to OFF.
        assertEquals(LocationMode.OFF, set.locationMode())
        // An expiresAt one millisecond after now is still in force, and an ASK edit mode counts as
        // on.
        assertEquals(EditMode.ASK, set.editMode(Scope.MEDS_EDIT))
        assertTrue(set.isOn(Scope.MEDS_EDIT))
        assertTrue(set.isOn(Scope.DEVICE_RING))
        // A scope with no grant reads as off, and its edit mode reads as OFF.
        assertFalse(set.isOn(Scope.PHOTO_REQUEST))
        assertEquals(EditMode.OFF, set.editMode(Scope.CONTACTS_EDIT))
    }

    @Test
    fun pendingAsksAreRequestedTalkScopesNotYetGranted() {
        val link = Link(
            id = "l1", seniorId = "s1", seniorName = "", memberId = "m1", memberName = "Sara",
            relationLabel = "", status = LinkStatus.ACTIVE, requestedAt = 0, updatedAt = 0,
            requestedGrants = listOf(
                Grant.toggle(Scope.CALL_DIRECT, true),
                Grant.toggle(Scope.VOICE_PTT, true),
                Grant.toggle(Scope.DEVICE_RING, true),
            ),
            grants = listOf(Grant.toggle(Scope.VOICE_PTT, true), Grant.toggle(Scope.CALL_DIRECT, false)),
        )
        // VOICE_PTT is already granted on, and DEVICE_RING, though requested and not granted, is
        // not counted. CALL_DIRECT is granted only as off, so it is the one pending ask.
        assertEquals(listOf(Scope.CALL_DIRECT), TalkScopes.pendingAsks(link))
        // A request that is itself off asks for nothing.
        assertEquals(emptyList<Scope>(), TalkScopes.pendingAsks(link.copy(requestedGrants = listOf(Grant.toggle(Scope.CALL_DIRECT, false)))))
        // A scope's id round-trips through fromId.
        assertEquals(Scope.CALL_DIRECT, Scope.fromId(Scope.CALL_DIRECT.id))
    }

    @Test
    fun configChangesTravelByTypeAndNameTheirScope() {
        // Typed as the sealed base so the polymorphic serializer writes the type discriminator.
        val change: ConfigChange = ConfigChange.ReminderRemove("r1")
        val json = aldebexJson.encodeToString(ConfigChange.serializer(), change)
        // The subtype travels as a snake_case type key next to its own fields.
        assertEquals("""{"type":"reminder_remove","id":"r1"}""", json)
        assertEquals(change, aldebexJson.decodeFromString(ConfigChange.serializer(), json))
        // Each change kind names the scope it needs; a blueprint patch needs BLUEPRINT_PROPOSE
        // rather than an edit scope.
        assertEquals(
            listOf(Scope.CONTACTS_EDIT, Scope.MEDS_EDIT, Scope.BLUEPRINT_PROPOSE),
            listOf(
                ConfigChange.ContactRemove("c"),
                ConfigChange.MedicationRemove("m"),
                ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetVoiceFirst(true))),
            ).map { it.scope },
        )
    }

    @Test
    fun setupPackCodeKeepsDigitsOnly() {
        // normalize turns digits of any script into Latin digits and drops the spaces and dashes.
        assertEquals("12345678", SetupPackCode.normalize("۱۲۳۴ - ٥٦78"))
        // A complete code is exactly eight digits, so seven is not enough.
        assertTrue(SetupPackCode.isComplete("12345678"))
        assertFalse(SetupPackCode.isComplete("1234567"))
        // format splits an eight-digit code 4-4; a shorter code comes back unchanged, with no
        // dash.
        assertEquals("1234-5678", SetupPackCode.format("12345678"))
        assertEquals("1234", SetupPackCode.format("1234"))
    }
}
