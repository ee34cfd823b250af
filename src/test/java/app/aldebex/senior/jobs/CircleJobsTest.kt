/*
 * Runs the senior app's circle features end to end under Robolectric: linking a family member by
 * code, family proposals, messages, photos, voice replies, ring, locate and photo commands, member
 * grants and the who-sees list. Each test finishes onboarding through the harness, acts as the
 * family through FamilySide calls, and drives the senior side through Compose clicks, notification
 * intents and simulated sensors. Results are checked against the harness backend's maps (links,
 * proposals, commands, fixes, media, messages) and the app's container state, usually by polling
 * with idleUntil because delivery is asynchronous. RecordingMic replaces the recorder so a voice
 * reply carries known bytes.
 */
package app.aldebex.senior.jobs

import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.MediaRecorder
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.test.core.app.ActivityScenario
import app.aldebex.model.BlueprintOp
import app.aldebex.model.CommandState
import app.aldebex.model.CommandType
import app.aldebex.model.ConfigChange
import app.aldebex.model.CreateCommandRequest
import app.aldebex.model.CreateProposalRequest
import app.aldebex.model.EditMode
import app.aldebex.model.Grant
import app.aldebex.model.LinkClaimRequest
import app.aldebex.model.LinkStatus
import app.aldebex.model.LocationMode
import app.aldebex.model.MediaKind
import app.aldebex.model.MediaPurpose
import app.aldebex.model.MediaUploadMeta
import app.aldebex.model.MedicationPlan
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.model.ProposalStatus
import app.aldebex.model.Scope
import app.aldebex.model.SendMessageRequest
import app.aldebex.senior.AppHarness
import app.aldebex.senior.FamilySide
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.click
import app.aldebex.senior.directionOf
import app.aldebex.senior.see
import app.aldebex.network.ApiResult
import app.aldebex.senior.family.RingActivity
import app.aldebex.senior.saveScreenshot
import app.aldebex.senior.screenBitmap
import app.aldebex.senior.screenTexts
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder

/** Jobs of the circle: members, family commands, proposals, family messages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CircleJobsTest {
    /**
     * Declared before the compose rule because the chain below makes the harness the outer rule:
     * it is set up before the compose rule and torn down after it.
     */
    private val harness = AppHarness()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(harness).around(compose)

    /**
     * Resolves strings through the app's resources, so the labels the tests click match what the
     * UI renders, arguments included.
     */
    private fun str(id: Int, vararg args: Any) = harness.app.getString(id, *args)

    /**
     * Matches by substring unless told otherwise; callers pass substring = false where a short
     * label would also match longer texts.
     */
    private fun click(text: String, substring: Boolean = true) = compose.click(text, substring)

    @Before
    fun allowNotifications() = shadowOf(harness.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun seniorShowsALinkCodeTheFamilyRedeemsItAndApprovingMakesTheLinkActive() {
        harness.finishOnboarding()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(str(R.string.more_title))
            click(str(R.string.more_family))
            click(str(R.string.circle_add))
            val codes = harness.backend.backend.linkCodes
            // Opening the add screen makes the app request a code from the backend asynchronously;
            // the wait lets the next step read exactly one code with single().
            harness.idleUntil { codes.isNotEmpty() }
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/link-code.png")) } }

            val sara = FamilySide(harness)
            // The relation passed here, "daughter", comes back as the argument of the approve
            // button's label a few lines below.
            val claimed = sara.call { me.claimLink(LinkClaimRequest(codes.keys.single(), "daughter")) }
            // The request arrives over realtime: notified, shown on the code screen.
            val notifications = shadowOf(harness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            harness.idleUntil { notifications.allNotifications.isNotEmpty() }
            // single() also asserts that the claim posted exactly one notification; "android.text"
            // is the key Notification uses for its body text.
            assertTrue(notifications.allNotifications.single().extras.getCharSequence("android.text")!!.contains("Sara"))
            click(str(R.string.link_code_see_request))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/link-request.png")) } }
            click(str(R.string.link_request_approve, "daughter"))

            val links = harness.backend.backend.links
            // The backend's record turning ACTIVE is awaited first; the family's own listing of
            // seniors is then checked to confirm it sees the same state.
            harness.idleUntil { links[claimed.id]?.status == LinkStatus.ACTIVE }
            assertEquals(LinkStatus.ACTIVE, sara.call { me.seniors() }.single().link.status)
        }
    }

    /**
     * A getter, so each read fetches the current list of posted notifications instead of keeping
     * an old snapshot.
     */
    private val notifications get() =
        shadowOf(harness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun familyProposalsAreNotifiedShownOnHomeAndApprovedIntoTheConfigOrRejected() {
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        // Both grants are in ASK mode, which is why each proposal below must wait for the senior's
        // decision.
        val seniorId = sara.linkTo(harness, listOf(Grant.edit(Scope.MEDS_EDIT, EditMode.ASK), Grant.edit(Scope.BLUEPRINT_PROPOSE, EditMode.ASK)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            fun propose(change: ConfigChange) = sara.call { family.propose(seniorId, CreateProposalRequest(listOf(change), 0), null) }
            fun decided(id: String) = harness.backend.backend.proposals[id]?.status
            // The medication proposal is awaited through its notification, then opened from the
            // home notice that announces it.
            val med = propose(ConfigChange.MedicationUpsert(MedicationPlan("m1", "Aspirin")))
            harness.idleUntil { notifications.isNotEmpty() }
            click("پیشنهادی دارد")
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/proposal.png")) } }
            assertTrue(compose.screenTexts().toString(), compose.screenTexts().any { "Aspirin" in it })
            click(str(R.string.proposal_accept))
            // Accepting is asynchronous, so the backend status is awaited before the container's
            // medications are read; the list must then hold only the proposed plan.
            harness.idleUntil { decided(med.id) == ProposalStatus.APPLIED }
            assertEquals(listOf("Aspirin"), runBlocking { harness.container.config.medicationsNow() }.map { it.plan.name })

            // The second proposal asks for a type scale of 1.6, which the screen shows in Persian
            // digits.
            val size = propose(ConfigChange.BlueprintPatchChange(listOf(BlueprintOp.SetTypeScale(1.6f))))
            // The next proposal is asked at once, yes or no.
            compose.see("×۱٫۶")
            click("نه", substring = false)
            harness.idleUntil { decided(size.id) == ProposalStatus.REJECTED }
            // After the rejection the current blueprint's scale must not have become the proposed
            // 1.6.
            assertTrue(runBlocking { harness.container.config.currentBlueprint() }.type.scale != 1.6f)
        }
    }

    @Test
    fun aFamilyTextIsNotifiedShownOnHomeOpenedAndMarkedReadOnTheStandIn() {
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.ALBUM_SEND, true)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val sent = sara.call { family.sendMessage(seniorId, SendMessageRequest(MessageKind.TEXT, "salam maman")) }
            harness.idleUntil { notifications.isNotEmpty() }
            click("پیام از")
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/message.png")) } }
            assertTrue(compose.screenTexts().any { "salam maman" in it })
            // Opening the message marks it read, and that reaches the backend asynchronously; the
            // wait ends when its readAt is set.
            harness.idleUntil { harness.backend.backend.messages.single { it.message.id == sent.id }.message.readAt != null }
        }
    }

    @Test
    fun aRingFromTheFamilyRingsUntilFoundAndTheCommandIsDone() {
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.DEVICE_RING, true)))
        // Sent before any activity is launched, so the ring reaches the app only through its own
        // notification.
        val command = sara.call { family.sendCommand(seniorId, CreateCommandRequest(CommandType.RING), null) }
        // The ring posts its full-screen notification, which opens the ring screen.
        harness.idleUntil { notifications.any { it.fullScreenIntent != null } }
        // The PendingIntent's saved intent is taken from the shadow so it can be checked and then
        // launched directly as the ring screen.
        val ring = shadowOf(notifications.first { it.fullScreenIntent != null }.fullScreenIntent).savedIntent
        assertEquals(RingActivity::class.java.name, ring.component?.className)
        ActivityScenario.launch<RingActivity>(ring).use { scenario ->
            compose.see(str(R.string.ring_found))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/ring.png")) } }
            click(str(R.string.ring_found))
            // getValue throws if the backend has no such command, so a missing command fails the
            // test rather than waiting.
            harness.idleUntil { harness.backend.backend.commands.getValue(command.id).state == CommandState.COMPLETED }
        }
    }

    @Test
    fun aMembersGrantChangeAndRevokeReachTheStandInAndShowInTheActivityFeed() {
        harness.finishOnboarding()
        // Only STATUS_VIEW is granted here, so turning a switch off on the member screen must
        // clear that grant.
        FamilySide(harness).linkTo(harness, listOf(Grant.toggle(Scope.STATUS_VIEW, true)))
        // A lambda, so every call reads the backend's current link again; single() requires that
        // exactly one link exists.
        val link = { harness.backend.backend.links.values.single() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(str(R.string.more_title))
            click(str(R.string.more_family))
            click("Sara")
            compose.see(str(R.string.scope_status_view))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/member.png")) } }
            // Clicks the first switch on the member screen; the wait that follows expects this to
            // disable STATUS_VIEW.
            compose.onAllNodes(isToggleable()).onFirst().performClick()
            harness.idleUntil { link().grants.none { it.scope == Scope.STATUS_VIEW && it.enabled } }
            click(str(R.string.member_revoke))
            // Exact match, so the confirmation answer cannot match some longer text on the screen.
            click("بله", substring = false)
            harness.idleUntil { link().status == LinkStatus.REVOKED }
            click(str(R.string.circle_activity))
            compose.see("Sara")
        }
    }

    @Test
    fun aLocateWithALiveGrantUploadsAFixAtOnce() {
        shadowOf(harness.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        // A LIVE location grant lets the command be answered without asking the senior.
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.LIVE)))
        val command = sara.call { family.sendCommand(seniorId, CreateCommandRequest(CommandType.REQUEST_LOCATION), null) }
        val locations = shadowOf(harness.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; time = System.currentTimeMillis() }
        // The fix is simulated again on every poll because the app may register its location
        // listener only after the command arrives; a single early simulation would reach no
        // listener.
        harness.idleUntil(20_000) {
            locations.simulateLocation(here)
            harness.backend.backend.fixes.any { it.commandId == command.id }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rejectingALinkRequestFromItsHomeNoticeEndsIt() {
        harness.finishOnboarding()
        val c = harness.container
        // The code is made directly through the container; check fails the test if the circle
        // cannot be enabled, and the cast fails it if the call returns anything but Success.
        val code = runBlocking { check(c.enableCircle()); (c.remote.createLinkCode() as ApiResult.Success).value.code }
        ActivityScenario.launch(MainActivity::class.java).use {
            val link = FamilySide(harness).call { me.claimLink(LinkClaimRequest(code, "son")) }
            compose.see(str(R.string.home_link_requests, "Sara"))
            // A line that starts with a Latin name still runs right to left.
            assertEquals(ResolvedTextDirection.Rtl, compose.directionOf(str(R.string.home_link_requests, "Sara")))
            click(str(R.string.home_link_requests, "Sara"))
            click(str(R.string.link_request_reject))
            harness.idleUntil { harness.backend.backend.links[link.id]?.status == LinkStatus.REJECTED }
            // After the rejection, the home notice that names the requester must leave the screen.
            compose.waitUntil(10_000) { compose.screenTexts().none { "Sara" in it } }
        }
    }

    @Test
    fun whoSeesListsEachMemberUnderWhatTheyMaySee() {
        harness.finishOnboarding()
        // The location grant uses ASK mode and the ring grant is on; STATUS_VIEW is not granted,
        // so its card should list nobody.
        FamilySide(harness).linkTo(harness, listOf(Grant.location(LocationMode.ASK), Grant.toggle(Scope.DEVICE_RING, true)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click(str(R.string.more_title))
            click(str(R.string.more_family))
            click(str(R.string.circle_who_sees))
            compose.see(str(R.string.location_ask))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/who-sees.png")) } }
            val texts = compose.screenTexts()
            // A card is read as the three texts that follow its title in screen order, so the
            // checks depend on the names appearing directly under each title.
            fun card(title: Int) = texts.drop(texts.indexOf(str(title)) + 1).take(3)
            assertTrue(card(R.string.scope_location).containsAll(listOf("Sara", str(R.string.location_ask))))
            assertTrue("Sara" in card(R.string.scope_device_ring))
            // Nobody holds STATUS_VIEW, so its card opens with the nobody text.
            assertEquals(str(R.string.who_sees_nobody), card(R.string.scope_status_view).first())
        }
    }

    /** Links Sara with location on ask, has her ask where the senior is, and opens the request from its notification. */
    private fun askedWhere(scenario: ActivityScenario<MainActivity>, sara: FamilySide, seniorId: String): String {
        // The caller must already have linked with a location grant; this only sends the command
        // as the family and opens the prompt it triggers, returning the command's id.
        val command = sara.call { family.sendCommand(seniorId, CreateCommandRequest(CommandType.REQUEST_LOCATION), null) }
        openRequest(scenario, command.id)
        return command.id
    }

    /** Taps the notification that asks the senior about request [id]. */
    private fun openRequest(scenario: ActivityScenario<MainActivity>, id: String) {
        // Rebuilt on each call: it finds the posted notification whose tap intent carries this
        // request's id in its "id" extra, and gives null until that notification exists.
        fun tap() = notifications.map { shadowOf(it.contentIntent).savedIntent }.firstOrNull { it.getStringExtra("id") == id }
        harness.idleUntil { tap() != null }
        // Handed to the running activity as a new intent; the wait for the not-now button confirms
        // that the request screen opened.
        scenario.deliver(tap()!!)
        compose.see(str(R.string.request_not_now))
    }

    @Test
    fun aLocateWithAnAskGrantPromptsTheSeniorAndSendsOnYes() {
        shadowOf(harness.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.ASK)))
        val locations = shadowOf(harness.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4; time = System.currentTimeMillis() }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val id = askedWhere(scenario, sara, seniorId)
            // With an ASK grant nothing may be uploaded before the senior answers.
            assertTrue(harness.backend.backend.fixes.none { it.commandId == id })
            click(str(R.string.request_location_yes))
            // As in the LIVE test, the fix is simulated again on every poll until the backend
            // holds one for this command.
            harness.idleUntil(20_000) {
                locations.simulateLocation(here)
                harness.backend.backend.fixes.any { it.commandId == id }
            }
        }
    }

    @Test
    fun aLocateWithAnAskGrantIsDeclinedWhenTheSeniorSaysNotNow() {
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.location(LocationMode.ASK)))
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waiting for idle first puts the app on screen, so the request arrives while it is
            // showing and opens without a notification tap.
            compose.waitForIdle()
            // Asked while the app is on screen, the request opens by itself.
            val id = sara.call { family.sendCommand(seniorId, CreateCommandRequest(CommandType.REQUEST_LOCATION), null) }.id
            click(str(R.string.request_not_now))
            // Saying not now must decline the command in the backend and upload no fix.
            harness.idleUntil { harness.backend.backend.commands.getValue(id).state == CommandState.DECLINED }
            assertTrue(harness.backend.backend.fixes.none { it.commandId == id })
        }
    }

    /**
     * Read from the test resources on each access; the !! fails the test if the image is missing.
     */
    private val testImage get() = javaClass.getResourceAsStream("/reader/page-fa.png")!!.readBytes()

    @Test
    fun aPhotoRequestPromptsTakesThePictureAndTheStandInHoldsIt() {
        shadowOf(harness.app).grantPermissions(android.Manifest.permission.CAMERA)
        // The camera's shot: the app's debug feed stands in for the lens.
        val feed = File(harness.app.filesDir, "debug/reader-test.png").apply { parentFile!!.mkdirs() }
        feed.writeBytes(testImage)
        // Confirms the feed file decodes as an image before the flow relies on it.
        assertTrue(android.graphics.BitmapFactory.decodeFile(feed.path) != null)
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.PHOTO_REQUEST, true)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val command = sara.call { family.sendCommand(seniorId, CreateCommandRequest(CommandType.REQUEST_PHOTO), null) }
            openRequest(scenario, command.id)
            click(str(R.string.request_photo_yes))
            click(str(R.string.photo_take))
            // Exact match, so only the send button is clicked and not the sent-confirmation text.
            click(str(R.string.photo_send), substring = false)
            compose.see(str(R.string.photo_sent, "Sara"))
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/photo-sent.png")) } }
            harness.idleUntil { harness.backend.backend.commands.getValue(command.id).state == CommandState.COMPLETED }
            // The senior's photo is told apart from any other media by its CHECKIN purpose;
            // single() requires exactly one such item.
            val photo = harness.backend.backend.media.values.single { it.meta.purpose == MediaPurpose.CHECKIN }
            assertTrue(photo.meta.kind == MediaKind.PHOTO && photo.bytes.isNotEmpty())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aFamilyPhotoIsNotifiedShownOnHomeOpenedListedInTheAlbumAndMarkedRead() {
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.ALBUM_SEND, true)))
        // A 480×360 photo in one colour, to be found on the screen.
        val colour = android.graphics.Color.rgb(200, 40, 60)
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(480, 360, android.graphics.Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val uploaded = sara.call { media.upload(MediaUploadMeta(MediaKind.PHOTO, MediaPurpose.MESSAGE, "image/png"), png) }
            val sent = sara.call { family.sendMessage(seniorId, SendMessageRequest(MessageKind.PHOTO, "گل‌های حیاط", mediaId = uploaded.id)) }
            // Finds the notification whose tap intent opens a message; it is null until the app
            // posts one.
            fun tap() = notifications.map { shadowOf(it.contentIntent).savedIntent }.firstOrNull { it.action == MainActivity.ACTION_OPEN_MESSAGE }
            harness.idleUntil { tap() != null }
            // The home card for the photo message must show before the notification is tapped.
            compose.see(str(R.string.message_card_photo))
            val photoDesc = hasContentDescription(str(R.string.message_photo_desc, "Sara"))
            // The notification's tap opens the photo.
            scenario.deliver(tap()!!)
            compose.see("گل‌های حیاط")
            // The picture is drawn: its colour fills the middle of the image.
            harness.idleUntil {
                // The unmerged tree is searched so the image's own description and bounds are
                // found even when a parent merges its semantics.
                val box = compose.onAllNodes(photoDesc, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()?.boundsInWindow
                var shown = false
                // A node with zero height is not yet laid out, so sampling waits for real bounds;
                // the pixel is read inside onActivity, against the activity's rendered screen.
                if (box != null && box.height > 0) scenario.onActivity {
                    shown = screenBitmap(it).getPixel(box.center.x.toInt(), box.center.y.toInt()) == colour
                }
                shown
            }
            scenario.onActivity { runCatching { saveScreenshot(it, File("target/screens/message-photo.png")) } }
            // The app's stored copy of the photo must hold exactly the uploaded PNG bytes.
            val local = runBlocking { harness.container.messages.all.first() }.single().localPath!!
            assertTrue(File(local).readBytes().contentEquals(png))
            harness.idleUntil { harness.backend.backend.messages.single { it.message.id == sent.id }.message.readAt != null }

            // After the message screen, the album is opened from More and must list the same photo
            // by its description.
            compose.onNodeWithContentDescription(str(R.string.back)).performClick()
            click(str(R.string.more_title))
            click(str(R.string.more_album))
            compose.waitUntil(10_000) { compose.onAllNodes(photoDesc).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    @Config(shadows = [RecordingMic::class])
    fun theSeniorsVoiceReplyReachesTheStandInWithItsRecording() {
        shadowOf(harness.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        harness.finishOnboarding()
        val sara = FamilySide(harness)
        val seniorId = sara.linkTo(harness, listOf(Grant.toggle(Scope.ALBUM_SEND, true)))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            sara.call { family.sendMessage(seniorId, SendMessageRequest(MessageKind.TEXT, "salam maman")) }
            click("پیام از")
            click(str(R.string.reply_voice))
            compose.see(str(R.string.reply_stop))
            // Advances the main looper's clock by two seconds, so the recording has a duration
            // before it is stopped.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            click(str(R.string.reply_stop))
            click(str(R.string.reply_send, "Sara"))
            val messages = harness.backend.backend.messages
            harness.idleUntil { messages.any { it.message.direction == MessageDirection.FROM_SENIOR } }
            val reply = messages.single { it.message.direction == MessageDirection.FROM_SENIOR }.message
            assertEquals(MessageKind.VOICE, reply.kind)
            // The uploaded voice media must equal the bytes RecordingMic wrote when the recorder
            // was stopped.
            assertTrue(harness.backend.backend.media.getValue(reply.mediaId!!).bytes.contentEquals(RecordingMic.VOICE))
        }
    }
}

/** The microphone: Robolectric's recorder, which also leaves the recorded sound in its output file. */
@Implements(MediaRecorder::class)
class RecordingMic : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        // The recorder's state is updated first; then the known bytes are written to the path the
        // app gave for output, so the upload can be checked byte for byte.
        super.stop()
        File(outputPath).writeBytes(VOICE)
    }

    companion object {
        /**
         * Two kilobytes in a repeating pattern of 0 to 6; index 9, for example, holds 9 % 7 = 2.
         */
        val VOICE = ByteArray(2048) { (it % 7).toByte() }
    }
}
