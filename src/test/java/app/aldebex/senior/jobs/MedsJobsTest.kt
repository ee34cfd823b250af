/*
 * Drives the senior app end to end under Robolectric with a clock the tests set. It covers editing
 * medicines and reminders through the Compose screens, the exact alarms those edits arm, and what
 * an alarm broadcast does: the notification, the full-screen alert, the tone and the vibration. It
 * also checks how answers become logged doses and how the Today screen orders and updates the day.
 * Each test finishes onboarding, sets state through the screens or through save, then waits with
 * idleUntil before asserting on the database, the shadowed system services, and the harness
 * backend after syncNow. TestClock is installed for the whole class in the companion and reset to
 * 10:00 on the fixed day before each test, so every expected time is built with at.
 */
package app.aldebex.senior.jobs

import android.Manifest
import android.app.KeyguardManager
import android.media.RingtoneManager
import android.os.Looper
import android.os.UserManager
import android.os.Vibrator
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.senior.reminders.AlertActivity
import app.aldebex.senior.reminders.AlertNotifier
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenBitmap
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.ConfigChange
import app.aldebex.model.DoseState
import app.aldebex.model.MedicationPlan
import app.aldebex.model.Reminder
import app.aldebex.model.ReminderKind
import app.aldebex.model.Schedule
import app.aldebex.model.TimeOfDay
import app.aldebex.model.Weekday
import app.aldebex.senior.AldebexApp
import app.aldebex.senior.AppContainer
import app.aldebex.senior.AppHarness
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.Clock
import app.aldebex.senior.data.ConfigRepository
import app.aldebex.senior.reminders.AlarmReceiver
import app.aldebex.senior.reminders.weekdayLabel
import app.aldebex.senior.screenTexts
import app.aldebex.senior.see
import app.aldebex.senior.syncNow
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import androidx.startup.InitializationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Jobs of medicines, reminders, alarms and alerts, and today, on a clock the test sets. */
@RunWith(RobolectricTestRunner::class)
class MedsJobsTest {
    /**
     * Gives access to the app, its container and the backend, and supplies finishOnboarding,
     * idleUntil and syncNow, which the tests use throughout.
     */
    private val harness = AppHarness()
    /**
     * An empty rule starts no activity itself, so each test launches MainActivity or AlertActivity
     * through ActivityScenario, and the rule finds whatever Compose content is showing.
     */
    private val compose = createEmptyComposeRule()

    /**
     * The harness is the outer rule, so it is set up before the compose rule and torn down after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    private val app get() = harness.app
    private val c get() = harness.container
    /**
     * Re-read on each use, so it always reflects the harness's current app.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Resolves string resources with format arguments, so expected text follows the app's own
     * resources rather than copies of them.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** A tap through the node's click action, so bars drawn over the screen can't take it. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Matches only a clickable node with this text; it is the second press of the delete
     * confirmation.
     */
    private fun yes() = compose.onNode(hasText("بله") and hasClickAction()).tap()

    /**
     * onNodeWithText fails unless exactly one node matches, so any label passed here must be
     * unique on screen.
     */
    private fun click(s: String) = compose.onNodeWithText(s).tap()

    /**
     * A label can match more than one node, so the first match is tapped; waiting for shows then
     * confirms that the tile's screen opened.
     */
    private fun openTile(label: String, shows: String) {
        compose.onAllNodesWithText(label).onFirst().tap()
        compose.see(shows)
    }

    /** The armed alarm broadcasts (slot 0 and follow-ups), by trigger time. */
    private fun armed() = alarms.scheduledAlarms.filter {
        // Other alarms are left out by matching the receiver class named in each alarm's saved
        // pending intent.
        shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name
    }

    /**
     * Writes changes straight through the repository as the SENIOR side, bypassing the UI, and
     * blocks until they are applied.
     */
    private fun save(vararg changes: ConfigChange) =
        runBlocking { c.config.applyChanges(changes.toList(), ConfigRepository.SENIOR) }

    /**
     * Spans 00:00 to 23:59 of the fixed test day, whatever TestClock says, so doses due on another
     * day are never counted.
     */
    private fun dosesToday() = runBlocking { c.doses.betweenNow(at(0, 0), at(23, 59)) }

    @Before
    fun tenOClock() {
        // At 10:00 an 08:00 dose is already due and a 12:00 dose is the next one.
        TestClock.at = at(10, 0)
    }

    @Test
    fun medicines() {
        harness.finishOnboarding()
        // Exact alarms must be allowed for a save to arm an alarm clock.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ActivityScenario.launch(MainActivity::class.java).use {
            openTile("داروها", text(R.string.meds_add))
            click(text(R.string.meds_add))
            compose.see(text(R.string.med_name))
            compose.onNodeWithText(text(R.string.med_name)).performTextInput("متفورمین")
            compose.onNodeWithText(text(R.string.med_dose)).performTextInput("یک قرص")
            click(text(R.string.med_add_time)) // 08:00 and four hours on, 12:00
            click(text(weekdayLabel(Weekday.SAT)))
            click(text(weekdayLabel(Weekday.WED)))
            compose.onNodeWithContentDescription(text(R.string.med_color) + "، زرد").tap()
            // The first toggleable node sets the plan as important, which the assertion on
            // plan.important checks.
            compose.onAllNodes(isToggleable()).onFirst().tap()
            click(text(R.string.save))
            compose.see("متفورمین")
            // The list shows its next time: today (a Wednesday) at 12:00.
            compose.see(text(R.string.next_at, ""))
            val plan = runBlocking { c.config.medicationsNow() }.single().plan
            assertEquals(listOf(TimeOfDay(8, 0), TimeOfDay(12, 0)), plan.schedule.times)
            assertEquals(setOf(Weekday.SAT, Weekday.WED), plan.schedule.days)
            assertEquals("یک قرص", plan.dose)
            assertEquals(true, plan.important)
            assertEquals("#F5D547", plan.color)
            // Saving armed an exact alarm (an alarm clock) for its next dose.
            harness.idleUntil { armed().isNotEmpty() }
            armed().single().let {
                // At 10:00 on Wednesday the 08:00 dose is past, so the next trigger is 12:00
                // today.
                assertEquals(at(12, 0), it.triggerAtMs)
                assertTrue(it.alarmClockInfo != null)
            }
            // The change reached the outbox and, after a sync, the stand-in.
            assertTrue(runBlocking { c.database.outbox().pendingCountNow() } > 0)
            harness.syncNow()
            // The backend's configs are read under its lock; exactly one config with exactly one
            // medication is expected.
            assertEquals("متفورمین", harness.backend.backend.locked { harness.backend.backend.configs.values.single().medications.single().name })

            // Edit: another dose.
            click("متفورمین")
            compose.see(text(R.string.delete))
            compose.onNodeWithText("یک قرص").performTextReplacement("دو قرص")
            click(text(R.string.save))
            compose.see(text(R.string.meds_add))
            // The edit is written asynchronously, so the test waits for the stored dose to change.
            harness.idleUntil { runBlocking { c.config.medicationsNow() }.single().plan.dose == "دو قرص" }

            // Delete, with its two presses.
            click("متفورمین")
            click(text(R.string.delete))
            yes()
            compose.see(text(R.string.meds_empty))
            assertTrue(runBlocking { c.config.medicationsNow() }.isEmpty())
            harness.idleUntil { armed().isEmpty() }
            // After a sync the delete has reached the stand-in too, and stays deleted here.
            harness.syncNow()
            val b = harness.backend.backend
            // Builds a diagnostic message showing the outbox contents and the server version, so a
            // failing delete assertion explains itself.
            val why = { "outbox ${runBlocking { c.database.outbox().all() }}, server ${runBlocking { c.config.serverVersion() }}" }
            assertEquals(why(), emptyList<Any>(), b.locked { b.configs.values.single().medications })
            assertEquals(why(), emptyList<Any>(), runBlocking { c.config.medicationsNow() })
        }
    }

    @Test
    fun reminders() {
        harness.finishOnboarding()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // One day in milliseconds, added to at() times to reach the same clock time on later days.
        val tomorrow = 86_400_000L
        fun reminders() = runBlocking { c.config.remindersNow() }
        // Opens the new-reminder form, types the title, lets form set the rest, saves, and waits
        // until the list shows the section and the new title.
        fun add(title: String, form: () -> Unit) {
            click(text(R.string.reminders_add))
            compose.see(text(R.string.reminder_title_label))
            compose.onNodeWithText(text(R.string.reminder_title_label)).performTextInput(title)
            form()
            click(text(R.string.save))
            compose.see(text(R.string.reminders_section))
            compose.see(title)
        }
        val hour = text(R.string.hour_label)
        ActivityScenario.launch(MainActivity::class.java).use {
            openTile("داروها", text(R.string.reminders_add))
            // A one-off for tomorrow at 09:00: the picker starts at 11:00, two hours back.
            add("آزمایش خون") {
                click(text(R.string.reminder_tomorrow))
                repeat(2) { compose.onNodeWithContentDescription(text(R.string.minus_label) + " " + hour).tap() }
                compose.see(PersianTime.spokenTime(LocalTime.of(9, 0)))
            }
            // A repeating appointment, on Sundays at 10:00.
            add("دکتر قلب") {
                click(text(R.string.reminder_kind_appointment))
                click(text(R.string.reminder_repeat))
                click(text(weekdayLabel(Weekday.SUN)))
            }
            harness.idleUntil { reminders().size == 2 }
            // Partitioning by title and then calling single on each side also asserts exactly one
            // reminder per title.
            val (once, visit) = reminders().partition { it.title == "آزمایش خون" }.let { it.first.single() to it.second.single() }
            assertEquals(at(9, 0) + tomorrow, once.schedule.oneOffAt)
            assertEquals(ReminderKind.GENERAL, once.kind)
            assertEquals(ReminderKind.APPOINTMENT, visit.kind)
            assertEquals(Schedule(listOf(TimeOfDay(10, 0)), setOf(Weekday.SUN)), visit.schedule)
            // Both are armed: tomorrow 09:00 and Sunday 10:00.
            harness.idleUntil { armed().map { it.triggerAtMs }.toSet() == setOf(at(9, 0) + tomorrow, at(10, 0) + 4 * tomorrow) }

            // Edit: the one-off an hour later.
            click("آزمایش خون")
            compose.see(text(R.string.delete))
            // One tap on the hour's plus button moves 09:00 tomorrow to 10:00 tomorrow.
            compose.onNodeWithContentDescription(text(R.string.plus_label) + " " + hour).tap()
            click(text(R.string.save))
            compose.see(text(R.string.reminders_section))
            harness.idleUntil { reminders().any { it.schedule.oneOffAt == at(10, 0) + tomorrow } }

            // Delete the appointment, with its two presses.
            click("دکتر قلب")
            click(text(R.string.delete))
            yes()
            compose.see(text(R.string.reminders_section))
            harness.idleUntil { reminders().size == 1 }
            // Compared as a list, so only the one-off's alarm may remain and no leftover
            // appointment alarm can hide.
            harness.idleUntil { armed().map { it.triggerAtMs } == listOf(at(10, 0) + tomorrow) }
            harness.syncNow()
            val b = harness.backend.backend
            assertEquals(
                listOf("آزمایش خون" to at(10, 0) + tomorrow),
                b.locked { b.configs.values.single().reminders.map { it.title to it.schedule.oneOffAt } },
            )
        }
    }

    @Test
    fun alarmFiresAndTakenIsLogged() {
        harness.finishOnboarding()
        // Posting notifications needs this runtime permission on newer API levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // With the clock at 10:00, this plan arms one alarm, today's 12:00 dose.
        save(ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", "یک قرص", schedule = Schedule(listOf(TimeOfDay(12, 0))))))
        harness.idleUntil { armed().isNotEmpty() }
        // In the background, the clock reaches the dose and the alarm broadcast fires: the
        // full-screen notification with its answers is posted.
        TestClock.at = at(12, 0)
        // The clock moves first so the receiver sees the dose as due; fireAlarm then delivers the
        // alarm's pending intent, as the system would at trigger time.
        alarms.fireAlarm(armed().single())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        harness.idleUntil { notifications.allNotifications.isNotEmpty() }
        val n = notifications.allNotifications.single()
        // The title is read from the notification extras under the standard android.title key.
        assertEquals(text(R.string.alert_med_title, "آسپرین"), n.extras.getString("android.title"))
        assertTrue(n.fullScreenIntent != null)
        assertEquals(
            listOf(text(R.string.alert_taken), text(R.string.alert_later), text(R.string.alert_unsure)),
            n.actions.map { it.title.toString() },
        )
        // "Taken" from the notification logs a TAKEN dose; after a sync the stand-in holds it.
        n.actions[0].actionIntent.send()
        harness.idleUntil { dosesToday().isNotEmpty() }
        dosesToday().single().let {
            assertEquals(DoseState.TAKEN, it.state)
            assertEquals(at(12, 0), it.dueAt)
        }
        // The answered notification is removed once the dose is logged.
        harness.idleUntil { notifications.allNotifications.isEmpty() }
        harness.syncNow()
        // Each stored backend dose is a pair, and its second part carries the state.
        assertEquals(DoseState.TAKEN, harness.backend.backend.locked { harness.backend.backend.doses.values.single().second.state })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun alarmInFrontShowsTheAlertWithToneAndVibration() {
        harness.finishOnboarding()
        // The system starts the providers of the app's manifest (Robolectric leaves that out).
        Robolectric.setupContentProvider(InitializationProvider::class.java, "app.aldebex.senior.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        save(ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", "یک قرص", schedule = Schedule(listOf(TimeOfDay(12, 0))), color = "#F5D547")))
        harness.idleUntil { armed().isNotEmpty() }
        // The phone's alarm tone, as the media player finds it.
        val tone = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        // Registering media info for the alarm tone's data source lets the shadow player prepare
        // it: a 5 000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(tone, ShadowMediaPlayer.MediaInfo(5_000, 0))
        // Players may be created off the test thread, so a copy-on-write list lets the listener
        // append while the test reads.
        val players = CopyOnWriteArrayList<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        // use returns the AlertActivity intent found inside the block, which is then launched in
        // its own scenario.
        val started = ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(AlertNotifier.isForeground())
            TestClock.at = at(12, 0)
            alarms.fireAlarm(armed().single())
            // The app is in front: the alert screen is started, and the notification stays quiet.
            var alert: Intent? = null
            harness.idleUntil {
                // nextStartedActivity removes each intent it returns, so this drains the started
                // activities until the alert's intent is found or null ends the sequence.
                alert = generateSequence { shadowOf(app).nextStartedActivity }
                    .firstOrNull { it.component?.className == AlertActivity::class.java.name }
                alert != null
            }
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            harness.idleUntil { notifications.allNotifications.isNotEmpty() }
            // With the alert screen already started, the notification carries no full-screen
            // intent.
            assertEquals(null, notifications.allNotifications.single().fullScreenIntent)
            alert
        }
        ActivityScenario.launch<AlertActivity>(started).use { alert ->
            compose.see(text(R.string.alert_med_title, "آسپرین"))
            compose.see(text(R.string.alert_at, PersianTime.spokenTime(LocalTime.NOON)))
            compose.see("یک قرص")
            // The tone loops on the alarm stream, and the phone vibrates.
            harness.idleUntil { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
            assertEquals(tone, players.single().dataSource)
            val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
            assertTrue(vibrator.isVibrating)
            // A repeat index of 0 loops the vibration pattern from its start until it is
            // cancelled.
            assertEquals(0, vibrator.repeat)
            // The pill's colour fills the circle.
            var yellow = false
            compose.waitForIdle()
            alert.onActivity {
                saveScreenshot(it, File("target/jobs/alert.png"))
                val bitmap = screenBitmap(it)
                // 0xFFF5D547 is the plan's colour #F5D547 at full opacity; stepping 4 pixels in
                // both directions samples one pixel in sixteen for an exact match.
                yellow = (0 until bitmap.height step 4).any { y -> (0 until bitmap.width step 4).any { x -> bitmap.getPixel(x, y) == 0xFFF5D547.toInt() } }
            }
            assertTrue(yellow)
            // "Taken" on the screen stops the ring and logs the dose.
            compose.onNode(hasText(text(R.string.alert_taken)) and hasClickAction()).tap()
            harness.idleUntil { dosesToday().isNotEmpty() }
            assertEquals(DoseState.TAKEN, dosesToday().single().state)
            assertTrue(vibrator.isCancelled)
            // END means the player was released, not just paused.
            assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        }
    }

    @Test
    fun answerWhileLockedWaitsForTheUnlock() {
        harness.finishOnboarding()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        save(ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", schedule = Schedule(listOf(TimeOfDay(12, 0))))))
        harness.idleUntil { armed().isNotEmpty() }
        // The phone restarted and is still locked: its storage can't be read yet.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(false)
        TestClock.at = at(12, 0)
        alarms.fireAlarm(armed().single())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        harness.idleUntil { notifications.allNotifications.isNotEmpty() }
        // Action 0 is taken.
        notifications.allNotifications.single().actions[0].actionIntent.send()
        // The answer waits in the device-protected store.
        harness.idleUntil { c.mirror.pendingAnswers().isNotEmpty() }
        // The pending answer is stored as the state's name.
        assertEquals("TAKEN", c.mirror.pendingAnswers().single().answer)
        assertTrue(dosesToday().isEmpty())
        // After the unlock the system's boot broadcast lets the app apply it.
        shadowOf(app.getSystemService(UserManager::class.java)).setUserUnlocked(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        harness.idleUntil { c.mirror.pendingAnswers().isEmpty() }
        // Once applied, the pending answer becomes an ordinary TAKEN dose for the 12:00 slot.
        assertEquals(DoseState.TAKEN to at(12, 0), dosesToday().single().let { it.state to it.dueAt })
    }

    @Test
    fun laterUnsureAndTimeout() {
        harness.finishOnboarding()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        save(ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", schedule = Schedule(listOf(TimeOfDay(12, 0))))))
        harness.idleUntil { armed().isNotEmpty() }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Sets the clock to the alarm's trigger time and fires the alarm. It then presses the
        // action at index answer on the single notification and waits for a dose in the logged
        // state.
        fun fireAndAnswer(alarm: ShadowAlarmManager.ScheduledAlarm, answer: Int, logged: DoseState) {
            TestClock.at = alarm.triggerAtMs
            alarms.fireAlarm(alarm)
            harness.idleUntil { notifications.allNotifications.isNotEmpty() }
            notifications.allNotifications.single().actions[answer].actionIntent.send()
            harness.idleUntil { dosesToday().any { it.state == logged } }
        }
        // "Later" logs LATER and re-arms 10 minutes on; when that fires, "unsure" logs UNSURE.
        fireAndAnswer(armed().single(), 1, DoseState.LATER)
        harness.idleUntil { armed().any { it.triggerAtMs == at(12, 10) } }
        // Waiting for the old notification to clear ensures that the next fireAndAnswer reads the
        // new one.
        harness.idleUntil { notifications.allNotifications.isEmpty() }
        // Action 2 is unsure.
        fireAndAnswer(armed().first { it.triggerAtMs == at(12, 10) }, 2, DoseState.UNSURE)
        // Tomorrow's dose goes unanswered: the follow-ups ring until the timeout logs UNLOGGED.
        val tomorrow = at(12, 0) + 86_400_000L
        // The window runs from tomorrow's 12:00 to one millisecond later, so only that dose can
        // match.
        fun unlogged() = runBlocking { c.doses.betweenNow(tomorrow, tomorrow + 1) }.any { it.state == DoseState.UNLOGGED }
        var rings = 0
        // Each pass fires the earliest armed alarm at its own time, then waits until either the
        // timeout has logged UNLOGGED or two alarms are armed again.
        while (!unlogged()) {
            // rings is incremented before the check, so the tenth pass fails with the armed
            // trigger times; at most nine alarms are fired.
            check(++rings < 10) { armed().map { it.triggerAtMs }.toString() }
            val alarm = armed().minBy { it.triggerAtMs }
            TestClock.at = alarm.triggerAtMs
            alarms.fireAlarm(alarm)
            harness.idleUntil { unlogged() || armed().size == 2 }
        }
        // More than one ring shows that follow-ups rang before the timeout logged the dose.
        assertTrue(armed().toString(), rings > 1)
    }

    @Test
    fun bootTimeZoneAndUpdateRearmTheAlarms() {
        harness.finishOnboarding()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        save(ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", schedule = Schedule(listOf(TimeOfDay(12, 0))))))
        harness.idleUntil { armed().isNotEmpty() }
        // The manager itself cancels by pending intent, dropping the alarms as a reboot would.
        val manager = app.getSystemService(AlarmManager::class.java)!!
        for (action in listOf(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
        )) {
            // The system dropped the alarms (a reboot); the broadcast arms them again.
            armed().forEach { manager.cancel(it.operation!!) }
            app.sendBroadcast(Intent(action))
            harness.idleUntil { armed().isNotEmpty() }
            // The action name is the failure message; every broadcast must re-arm today's 12:00
            // dose, since the clock is still 10:00.
            assertEquals(action, at(12, 0), armed().single().triggerAtMs)
        }
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun todayShowsTheDayAndTakenLogsTheDose() {
        harness.finishOnboarding()
        // The medication and the reminder go in one save, so both are present when Today opens.
        save(
            ConfigChange.MedicationUpsert(MedicationPlan("m1", "آسپرین", schedule = Schedule(listOf(TimeOfDay(8, 0), TimeOfDay(12, 0))))),
            ConfigChange.ReminderUpsert(Reminder("r1", "دکتر", Schedule(listOf(TimeOfDay(15, 0))), ReminderKind.APPOINTMENT)),
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for the reminder's title shows that the Today screen has loaded its entries.
            openTile("امروز", "دکتر")
            it.onActivity { a -> saveScreenshot(a, File("target/jobs/today.png")) }
            val texts = compose.screenTexts()
            val times = listOf(8, 12, 15).map { PersianTime.spokenTime(LocalTime.of(it, 0)) }
            // Finds each spoken time's index in screen order; the sorted list equals the unsorted
            // one only if 08:00, 12:00 and 15:00 appear in that order.
            val positions = times.map { t -> texts.indexOf(t) }
            assertEquals(texts.toString(), positions.sorted(), positions)
            // The next one (12:00) carries the "next" mark; 08:00 is due and waits for an answer.
            val next = texts.indexOf(text(R.string.today_next))
            // The next mark lies between the 12:00 and 15:00 entries, so it belongs to 12:00.
            assertTrue(texts.toString(), next in positions[1]..positions[2])
            assertTrue(texts.toString(), text(R.string.dose_due) in texts.subList(positions[0], positions[1]))
            // click needs a single match, so there is exactly one taken button on screen; the
            // assertion below shows it logs the 08:00 dose.
            click(text(R.string.alert_taken))
            harness.idleUntil { dosesToday().isNotEmpty() }
            dosesToday().single().let {
                assertEquals(DoseState.TAKEN, it.state)
                assertEquals(at(8, 0), it.dueAt)
            }
            compose.see(text(R.string.dose_taken))
            // useUnmergedTree finds the title's own text node rather than a merged parent before
            // scrolling it into view.
            compose.onNodeWithText("دکتر", useUnmergedTree = true).performScrollTo()
            compose.waitForIdle()
            it.onActivity { a -> saveScreenshot(a, File("target/jobs/today-2.png")) }
        }
    }

    @Test
    fun todayTurnsToTheNewDayAtMidnight() {
        harness.finishOnboarding()
        // The one-off is tomorrow at 09:00, so it is absent from the day shown at 23:59.
        save(ConfigChange.ReminderUpsert(Reminder("r2", "آزمایش خون", Schedule(oneOffAt = at(9, 0) + 86_400_000))))
        TestClock.at = at(23, 59)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The Today screen's heading names the fixed day.
            openTile("امروز", PersianCalendarNames.weekdayDayMonth(day))
            assertFalse("آزمایش خون" in compose.screenTexts())
            // The screen stays open past midnight; its next half-minute tick is on Thursday.
            TestClock.at = at(23, 59) + 60_000
            // Advancing the main looper by 30 seconds runs the screen's next tick, which reads the
            // moved clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            compose.see(PersianCalendarNames.weekdayDayMonth(day.plusDays(1)))
            compose.see("آزمایش خون")
        }
    }

    companion object {
        /**
         * Every expected time in this class is built on this one day through at.
         */
        private val day: LocalDate = LocalDate.of(2026, 12, 16) // a Wednesday

        /**
         * Epoch milliseconds of hour:minute on the fixed day in the system's default zone; for
         * example, at(12, 0) + 86_400_000 is tomorrow at noon.
         */
        fun at(hour: Int, minute: Int): Long =
            day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()


        @BeforeClass @JvmStatic
        fun useClock() {
            // Set before any test in the class runs, so each app container is built with TestClock
            // as its clock.
            AldebexApp.overrides = AppContainer.Overrides(clock = TestClock)
        }

        @AfterClass @JvmStatic
        fun dropClock() {
            // Empty overrides, so test classes that run later get the default clock back.
            AldebexApp.overrides = AppContainer.Overrides()
        }
    }
}

/** The phone's clock, which the tests set. */
private object TestClock : Clock {
    /**
     * Volatile, so a time the test thread writes is seen by app code calling now() on other
     * threads; it stays 0 until a test sets it.
     */
    @Volatile var at = 0L

    /**
     * Returns exactly what the test set; time never advances on its own.
     */
    override fun now(): Long = at
}
