/*
 * Checks ConfigApplier.apply, which folds a list of ConfigChange items into a SeniorConfig on
 * behalf of an author. It also checks rollback through BlueprintHistory and the Persian wording
 * ChangeDescriber gives each change. Every test starts from one fixture: config version 4, one
 * emergency contact, one medication, one reminder, and a composed blueprint renumbered to version
 * 2. apply returns either Applied, with the new config and a blueprintChanged flag, or Rejected,
 * with a list of violations.
 */
package app.aldebex.engine.blueprint

import app.aldebex.model.BlueprintAuthor
import app.aldebex.model.BlueprintAuthorKind
import app.aldebex.model.BlueprintOp
import app.aldebex.model.ConfigChange
import app.aldebex.model.Contact
import app.aldebex.model.Layout
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Prefs
import app.aldebex.model.Reminder
import app.aldebex.model.Schedule
import app.aldebex.model.SeniorConfig
import app.aldebex.model.ThemeMode
import app.aldebex.model.TimeOfDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneOffset

class ConfigApplierTest {

    private val family = BlueprintAuthor(BlueprintAuthorKind.FAMILY, "usr_1", "سارا")
    private val ali = Contact("c1", "علی", phones = listOf("09121111111"), isEmergency = true)
    private val pill = MedicationPlan("m1", "آسپرین", schedule = Schedule(times = listOf(TimeOfDay(8, 0))))
    private val walk = Reminder("r1", "پیاده‌روی", Schedule(times = listOf(TimeOfDay(17, 0))))
    /**
     * Ali is the only emergency contact here, which the rejection test depends on.
     */
    private val config = SeniorConfig(
        version = 4,
        contacts = listOf(ali),
        medications = listOf(pill),
        reminders = listOf(walk),
        blueprint = BlueprintEngine.compose(AbilityProfile(), Prefs(), now = 0L).copy(version = 2),
    )

    /**
     * This casts to Applied, so a rejection fails the test with a ClassCastException instead of
     * being checked.
     */
    private fun applied(changes: List<ConfigChange>, from: SeniorConfig = config) =
        ConfigApplier.apply(from, changes, family, now = 1_000L) as ConfigApplyResult.Applied

    @Test
    fun everyChangeKindAppliesAndBumpsVersions() {
        val sara = Contact("c2", "سارا", phones = listOf("09122222222"), isEmergency = true)
        // Sara is upserted before c1 is removed, so the result still has an emergency contact and
        // the batch is accepted.
        val items = applied(
            listOf(
                ConfigChange.ContactUpsert(sara),
                ConfigChange.ContactRemove("c1"),
                ConfigChange.MedicationUpsert(pill.copy(dose = "۱ عدد")),
                ConfigChange.MedicationUpsert(MedicationPlan("m2", "متفورمین")),
                ConfigChange.ReminderRemove("r1"),
                ConfigChange.ReminderUpsert(Reminder("r2", "دکتر", Schedule(oneOffAt = 5L))),
            ),
        )
        assertEquals(listOf(sara), items.config.contacts)
        // The upsert of m1 replaces it in place with the new dose; m2 has no dose and comes after
        // it.
        assertEquals(listOf("۱ عدد", null), items.config.medications.map { it.dose })
        assertEquals(listOf("r2"), items.config.reminders.map { it.id })
        // Six changes raise the config version by one, from 4 to 5.
        assertEquals(5, items.config.version)
        assertEquals(1_000L, items.config.updatedAt)
        // None of the changes touches the blueprint, so it is kept as it was.
        assertFalse(items.blueprintChanged)
        assertEquals(config.blueprint, items.config.blueprint)

        val removed = applied(listOf(ConfigChange.MedicationRemove("m1")))
        assertTrue(removed.config.medications.isEmpty())

        val patched = applied(
            listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetLayout(Layout.FOCUS), BlueprintOp.SetAutoRead(true)))),
        )
        assertTrue(patched.blueprintChanged)
        assertEquals(Layout.FOCUS, patched.config.blueprint.layout)
        assertTrue(patched.config.blueprint.voice.autoRead)
        // The blueprint version moves from 2 to 3, separately from the config version.
        assertEquals(3, patched.config.blueprint.version)
        assertEquals(family, patched.config.blueprint.author)

        // A patch the safety floor undoes makes no new blueprint version.
        val undone = applied(listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTypeScale(0.2f)))))
        assertFalse(undone.blueprintChanged)
        // After the floor, the scale is back at 1.0, the value the blueprint already had, so
        // nothing counts as changed.
        assertEquals(1.0f, undone.config.blueprint.type.scale)
    }

    @Test
    fun changesThatLoseTheLastEmergencyContactOrAMissingItemAreRejected() {
        // Removing the only emergency contact and demoting it are each refused with one
        // LAST_EMERGENCY_CONTACT violation.
        for (change in listOf(ConfigChange.ContactRemove("c1"), ConfigChange.ContactUpsert(ali.copy(isEmergency = false)))) {
            val result = ConfigApplier.apply(config, listOf(change), family, now = 1L)
            assertEquals(
                listOf(ViolationCode.LAST_EMERGENCY_CONTACT),
                (result as ConfigApplyResult.Rejected).violations.map { it.code },
            )
        }
        val missing = ConfigApplier.apply(config, listOf(ConfigChange.ReminderRemove("nope")), family, now = 1L)
        // A missing id is reported as NOT_FOUND, carrying that id.
        assertEquals(listOf(Violation(ViolationCode.NOT_FOUND, "nope")), (missing as ConfigApplyResult.Rejected).violations)
    }

    @Test
    fun rollbackBringsAnEarlierBlueprintBackAsTheNewest() {
        val v2 = config.blueprint
        val v3 = applied(listOf(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTheme(ThemeMode.CONTRAST))))).config.blueprint
        // The list is ordered newest first, which the next two assertions confirm.
        val history = BlueprintHistory(listOf(v3, v2))
        assertEquals(v3, history.current)
        assertEquals(v2, history.previous)

        // Rolling back to version 2 makes a new blueprint numbered one past the newest: 3 + 1 = 4.
        val rolled = history.rollbackTo(2, now = 9L, author = BlueprintAuthor(BlueprintAuthorKind.ROLLBACK)).blueprint
        assertEquals(ThemeMode.WARM, rolled.theme)
        assertEquals(4, rolled.version)
        assertEquals(BlueprintAuthorKind.ROLLBACK, rolled.author.kind)
        // Apart from version, creation time and author, the rolled-back blueprint equals v2 field
        // for field.
        assertEquals(v2.copy(version = 4, createdAt = 9L, author = rolled.author), rolled)
    }

    @Test
    fun changesAreDescribedInPersian() {
        val sara = ConfigChange.ContactUpsert(Contact("c2", "سارا", relation = "دختر", phones = listOf("0912"), isEmergency = true))
        assertEquals(listOf("افزودن مخاطب «سارا»", "«سارا» مخاطب اضطراری می‌شود"), ChangeDescriber.describe(sara, config))
        // The details spell out the phone number in Persian digits and then the relation, in that
        // order.
        assertEquals(listOf("شماره: ۰۹۱۲", "نسبت: دختر"), ChangeDescriber.details(sara, config, ZoneOffset.UTC))

        // The new times are given as 20:00 then 08:00; the detail line lists them sorted, both
        // before and after the change.
        val twice = ConfigChange.MedicationUpsert(pill.copy(schedule = Schedule(times = listOf(TimeOfDay(20, 0), TimeOfDay(8, 0)))))
        assertEquals(listOf("تغییر داروی «آسپرین»"), ChangeDescriber.describe(twice, config))
        assertEquals(
            listOf("زمان: از هر روز ساعت ۰۸:۰۰ به هر روز ساعت ۰۸:۰۰ و ۲۰:۰۰"),
            ChangeDescriber.details(twice, config, ZoneOffset.UTC),
        )

        val patch = ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTypeScale(1.3f), BlueprintOp.SetLayout(Layout.FOCUS)))
        assertEquals(
            listOf("اندازهٔ نوشته‌ها از ×۱ به ×۱٫۳", "چیدمان صفحهٔ اصلی از «شش کاشی» به «چهار کاشی بزرگ»"),
            ChangeDescriber.describe(patch, config),
        )
        // The summary quotes the first two lines, both from sara, and counts the remaining three
        // instead of quoting them.
        assertEquals(
            "افزودن مخاطب «سارا»، «سارا» مخاطب اضطراری می‌شود و ۳ تغییر دیگر",
            ChangeDescriber.summary(listOf(sara, patch, ConfigChange.ReminderRemove("r1")), config),
        )
    }
}
