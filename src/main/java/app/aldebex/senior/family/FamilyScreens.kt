/*
 * Compose screens through which a senior answers family requests (location or photo), reviews a
 * proposal, browses received messages and opens one message. Each screen takes its services from
 * LocalContainer and builds its body from flows collected with lifecycle awareness. Where a flow
 * starts from null, the screen shows nothing until the first value arrives. Button actions launch
 * suspend helpers in a coroutine scope tied to the composition and pass them MutableState holders.
 * When a helper writes an outcome, a result or a photo into one of these, the screen recomposes
 * into its result banner. Screens are left through onBack, GoHomeButton or a navigate callback
 * that takes route objects.
 */
package app.aldebex.senior.family

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.ContactAvatar
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.Command
import app.aldebex.model.CommandType
import app.aldebex.model.MessageDirection
import app.aldebex.model.MessageKind
import app.aldebex.senior.R
import app.aldebex.senior.core.hasPermission
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.nav.MessageViewRoute
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.EmptyState
import app.aldebex.senior.ui.GoHomeButton
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.SeniorCard
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.CameraPreview
import app.aldebex.senior.ui.rememberCameraController
import app.aldebex.senior.ui.rememberPermissionRequest
import coil.compose.rememberAsyncImagePainter
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// ---------------------------------------------------------------- requests

@Composable
fun FamilyRequestScreen(
    commandId: String,
    onTakePhoto: () -> Unit,
    onBack: () -> Unit,
) {
    // Answers one family request. The body renders only after the command lookup has finished and
    // the prompts flow has emitted. Whether the request can still be answered depends on whether
    // commandId appears in the prompts list, not on the command record itself.
    val c = LocalContainer.current
    // Whether the request can still be acted on: it stays pending only while
    // it is among the current prompts.
    var command by remember { mutableStateOf<Command?>(null) }
    // loaded tells "lookup not finished" apart from "lookup finished with null". Without it, the
    // initial null command would briefly show the expired banner before the lookup returns.
    var loaded by remember { mutableStateOf(false) }
    // The outcome is saveable, so a finished answer survives recreation. approveFamilyRequest
    // writes it through the MutableState passed to it, which is why the holder is kept separately
    // from the delegated var.
    val outcomeState = rememberSaveable { mutableStateOf<String?>(null) }
    var outcome by outcomeState
    // An initial value of null means the prompts are not known yet. The body stays blank until the
    // first emission, and only that null case falls back to an empty list.
    val promptsOrNull by c.commands.prompts.collectAsStateWithLifecycle(null)
    val prompts = promptsOrNull ?: emptyList()
    val scope = rememberCoroutineScope()

    // Keyed on commandId, so it restarts only when the id changes. It reads the first prompts
    // emission directly, because the collected state may still be null at this point. A command
    // that is no longer prompted is loaded but not read aloud.
    LaunchedEffect(commandId) {
        command = c.commands.command(commandId)
        loaded = true
        val current = command ?: return@LaunchedEffect
        // Read the request aloud while it is still pending.
        val text = requestSpokenText(c.app, current)
        if (c.commands.prompts.first().any { it.id == commandId }) {
            // The speech rate comes from the voice settings of the current blueprint at the moment
            // of speaking.
            c.speaker.speak(text, c.config.currentBlueprint().voice.rate)
        }
    }

    val cmd = command
    // This is recomputed on each recomposition, so a prompts emission that drops this id switches
    // the screen to the expired banner, unless an outcome is already set.
    val waitingOnSenior = prompts.any { it.id == commandId }

    SeniorScreen(title = stringResource(R.string.request_notif_title), onBack = onBack) {
        if (!loaded || promptsOrNull == null) return@SeniorScreen
        // The outcome check comes before the pending check, so once an outcome is set it stays on
        // screen whatever prompts later holds. For example, "SENT" shows the OK banner, "FAILED" a
        // warning, and any other string the expired banner, each followed by the home button.
        outcome?.let { result ->
            when (result) {
                "SENT" -> InfoBanner(stringResource(R.string.request_location_sent), tone = Tone.OK)
                "FAILED" -> InfoBanner(stringResource(R.string.request_location_failed), tone = Tone.WARN)
                else -> InfoBanner(stringResource(R.string.request_expired), tone = Tone.INFO)
            }
            GoHomeButton()
            return@SeniorScreen
        }
        if (cmd == null || !waitingOnSenior) {
            // No longer pending: say so instead of asking again.
            InfoBanner(stringResource(R.string.request_expired), tone = Tone.INFO)
            return@SeniorScreen
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ContactAvatar(name = cmd.issuedByName, size = 88.dp)
            // Only REQUEST_PHOTO picks the photo title. Every other type, RING included, uses the
            // location title. The issuer's name is the format argument in both cases.
            Text(
                text = stringResource(
                    if (cmd.type == CommandType.REQUEST_PHOTO) R.string.request_photo_title
                    else R.string.request_location_title,
                    cmd.issuedByName,
                ),
                style = AldebexTheme.type.headline,
                color = AldebexTheme.colors.text,
            )
        }

        // Same split as the title. REQUEST_PHOTO hands off to onTakePhoto so the capture happens
        // on another screen. Any other type gets the location approval, whose result lands in
        // outcomeState.
        when (cmd.type) {
            CommandType.REQUEST_PHOTO -> {
                BodyText(stringResource(R.string.request_photo_question))
                InfoBanner(stringResource(R.string.request_photo_promise), tone = Tone.INFO, icon = AldebexIcons.shield)
                BigButton(
                    text = stringResource(R.string.request_photo_yes),
                    onClick = onTakePhoto,
                    icon = SeniorIcons.camera,
                    style = BigButtonStyle.SUCCESS,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> {
                BodyText(stringResource(R.string.request_location_question))
                InfoBanner(stringResource(R.string.request_location_promise), tone = Tone.INFO, icon = AldebexIcons.shield)
                // Location permission is asked for first when it is missing.
                LocationApprove { scope.launch { approveFamilyRequest(c, commandId, outcomeState) } }
            }
        }

        // Declining is always offered.
        BigButton(
            text = stringResource(R.string.request_not_now),
            onClick = { scope.launch { declineFamilyRequest(c, commandId, onBack) } },
            style = BigButtonStyle.SECONDARY,
            icon = AldebexIcons.close,
            modifier = Modifier.fillMaxWidth(),
        )
        BodyText(stringResource(R.string.request_logged), Modifier, true)
    }
}

/** The request as it is spoken to the senior. */
fun requestSpokenText(context: Context, command: Command): String = when (command.type) {
    // This when is an expression with no else, so it must cover every CommandType value, and a new
    // value will not compile until it has a spoken line here. Each string takes the issuer's name
    // as its only format argument.
    CommandType.REQUEST_LOCATION -> context.getString(R.string.request_spoken_location, command.issuedByName)
    CommandType.REQUEST_PHOTO -> context.getString(R.string.request_spoken_photo, command.issuedByName)
    CommandType.RING -> context.getString(R.string.ring_from, command.issuedByName)
}

/**
 * Approve button for location requests. If neither fine nor coarse location is held, it requests
 * both at runtime and leaves onApprove to the permission callback. If either one is already held,
 * coarse alone included, it approves at once.
 */
@Composable
private fun LocationApprove(onApprove: () -> Unit) {
    val context = LocalContext.current
    val askRuntime = rememberPermissionRequest { onApprove() }
    BigButton(
        text = stringResource(R.string.request_location_yes),
        onClick = {
            if (!context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {
                askRuntime(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            } else {
                onApprove()
            }
        },
        icon = AldebexIcons.location,
        style = BigButtonStyle.SUCCESS,
        modifier = Modifier.fillMaxWidth(),
    )
}

// ---------------------------------------------------------------- photo

@Composable
fun PhotoCaptureScreen(commandId: String, onBack: () -> Unit) {
    // The body is a single when whose order sets priority: a sent result, then a not-sent result,
    // then a missing camera permission, then the live preview while no photo is held, then review
    // of the held photo. Result banners come first, so a finished exchange is shown whatever the
    // other states hold.
    val c = LocalContainer.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded from the current camera permission and then changed only by the request callback. It
    // uses plain remember, so recreation reads the permission again.
    var granted by remember { mutableStateOf(context.hasPermission(Manifest.permission.CAMERA)) }
    // The camera permission is asked for automatically only once; after that
    // only when the senior presses the button.
    var askedOnce by rememberSaveable { mutableStateOf(false) }
    // The callback stores the grant result, which moves the screen between the denied branch and
    // the preview.
    val ask = rememberPermissionRequest { granted = it }
    // Starts with the front camera and survives recreation. It is the argument that
    // rememberCameraController receives.
    var front by rememberSaveable { mutableStateOf(true) }
    // The bitmap, the recipient name and the not-sent flag are kept as MutableState objects
    // because capturePhoto and sendPhotoRequest write to them directly. They use plain remember,
    // so a held photo is lost if the screen is recreated.
    val photoState = remember { mutableStateOf<Bitmap?>(null) }
    var photo by photoState
    val sentToState = remember { mutableStateOf<String?>(null) }
    val sentTo by sentToState
    val notSentState = remember { mutableStateOf(false) }
    val notSent by notSentState
    var command by remember { mutableStateOf<Command?>(null) }

    // Runs once each time the screen enters composition. askedOnce is saveable, so after
    // recreation this effect runs again but does not repeat the automatic camera request.
    LaunchedEffect(Unit) {
        command = c.commands.command(commandId)
        if (!granted && !askedOnce) {
            askedOnce = true
            ask(listOf(Manifest.permission.CAMERA))
        }
    }

    // While the command is still loading, the title is formatted with an empty issuer name.
    SeniorScreen(title = stringResource(R.string.photo_capture_title, command?.issuedByName.orEmpty()), onBack = onBack) {
        when {
            sentTo != null -> {
                InfoBanner(stringResource(R.string.photo_sent, sentTo.orEmpty()), tone = Tone.OK)
                GoHomeButton()
            }
            notSent -> {
                InfoBanner(stringResource(R.string.photo_not_sent), tone = Tone.INFO)
                GoHomeButton()
            }
            !granted -> {
                InfoBanner(stringResource(R.string.photo_camera_denied), tone = Tone.WARN)
                BigButton(
                    stringResource(R.string.reader_allow_camera),
                    onClick = { ask(listOf(Manifest.permission.CAMERA)) },
                    icon = SeniorIcons.camera,
                    modifier = Modifier.fillMaxWidth(),
                )
                BigButton(
                    stringResource(R.string.photo_dont_send),
                    onClick = { scope.launch { declinePhotoRequest(c, commandId, onBack) } },
                    style = BigButtonStyle.SECONDARY,
                    icon = AldebexIcons.close,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            photo == null -> {
                // Called only inside this branch, so the controller is composed only while no
                // photo is held. Pressing switch flips front and passes the new value here.
                val controller = rememberCameraController(front)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(24.dp))
                        .background(AldebexTheme.colors.text),
                ) {
                    CameraPreview(controller, Modifier.fillMaxSize())
                }
                // The shutter button is 80dp tall, or the theme's minTarget if that is larger.
                BigButton(
                    stringResource(R.string.photo_take),
                    onClick = { scope.launch { capturePhoto(controller, context, photoState) } },
                    icon = SeniorIcons.camera,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(maxOf(AldebexTheme.tokens.minTarget, 80.dp)),
                    style = BigButtonStyle.SUCCESS,
                )
                BigButton(
                    stringResource(R.string.photo_switch),
                    onClick = { front = !front },
                    icon = SeniorIcons.swap,
                    style = BigButtonStyle.SECONDARY,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> {
                // This branch is reached only when photo is non-null, so the assertion holds.
                // Copying the value into shot lets the send lambda use this exact bitmap even if
                // photo is cleared later.
                val shot = photo!!
                Image(
                    bitmap = shot.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(24.dp)),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    stringResource(R.string.photo_send_question),
                    style = AldebexTheme.type.headline,
                    color = AldebexTheme.colors.text,
                )
                BigButton(
                    stringResource(R.string.photo_send),
                    onClick = {
                        scope.launch {
                            // sentTo or notSent moves the screen to its result banners; the photo
                            // is cleared either way.
                            sendPhotoRequest(c, commandId, shot, command?.issuedByName.orEmpty(),
                                sentTo = sentToState, notSent = notSentState, photo = photoState)
                        }
                    },
                    icon = SeniorIcons.send,
                    style = BigButtonStyle.SUCCESS,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), modifier = Modifier.fillMaxWidth()) {
                    // Clearing photo returns the when to the preview branch.
                    BigButton(
                        stringResource(R.string.photo_retake),
                        onClick = { photo = null },
                        icon = SeniorIcons.refresh,
                        style = BigButtonStyle.SECONDARY,
                        modifier = Modifier.weight(1f),
                    )
                    // Declining from review calls declinePhotoRequestFromCapture, while the
                    // denied-permission branch calls declinePhotoRequest. Both receive onBack.
                    BigButton(
                        stringResource(R.string.photo_dont_send),
                        onClick = { scope.launch { declinePhotoRequestFromCapture(c, commandId, onBack) } },
                        style = BigButtonStyle.SECONDARY,
                        icon = AldebexIcons.close,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------- proposal

@Composable
fun ProposalScreen(proposalId: String, onBack: () -> Unit) {
    // The observe flow is remembered per proposalId, so a new flow is created only when the id
    // changes. Each emission pairs a stored row (first) with the proposal (second).
    val c = LocalContainer.current
    val flow = remember(proposalId) { c.proposals.observe(proposalId) }
    val item by flow.collectAsStateWithLifecycle(null)
    val row = item?.first
    val proposal = item?.second
    // awaiting lists entries for several proposals. Only the entry whose proposal id matches
    // supplies the lines here, and no match gives an empty card.
    val lines by c.proposals.awaiting.collectAsStateWithLifecycle(emptyList())
    val awaiting = lines.firstOrNull { it.proposal.id == proposalId }?.lines.orEmpty()
    // Holds the string resource id that approveProposal or rejectProposal writes; that id is both
    // the banner text and the tone selector.
    val resultState = remember { mutableStateOf<Int?>(null) }
    val result by resultState
    val scope = rememberCoroutineScope()

    SeniorScreen(title = stringResource(R.string.proposal_title, proposal?.createdByName.orEmpty()), onBack = onBack) {
        // The result comes before the loading checks, so the banner stays even if the observed row
        // changes afterward. Only proposal_failed gets the warning tone, and every other id shows
        // as OK.
        result?.let {
            InfoBanner(stringResource(it), tone = if (it == R.string.proposal_failed) Tone.WARN else Tone.OK)
            GoHomeButton()
            return@SeniorScreen
        }
        if (item == null) return@SeniorScreen
        // The proposal can be answered only while localState is exactly "AWAITING_SENIOR". For
        // example, a null row gives null != "AWAITING_SENIOR", which is true, so the missing
        // banner is shown, as it is for a null proposal.
        if (proposal == null || row?.localState != "AWAITING_SENIOR") {
            InfoBanner(stringResource(R.string.proposal_missing), tone = Tone.INFO)
            return@SeniorScreen
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            ContactAvatar(name = proposal.createdByName, size = 72.dp)
            Text(stringResource(R.string.proposal_intro, proposal.createdByName), style = AldebexTheme.type.title, color = AldebexTheme.colors.text)
        }

        SeniorCard {
            // Each awaiting line is shown as a bullet, with its details indented 24dp beneath it.
            awaiting.forEach { line ->
                BodyText("• ${line.text}")
                line.details.forEach { detail ->
                    BodyText(detail, Modifier.padding(start = 24.dp), true)
                }
            }
        }
        proposal.note?.let { BodyText(stringResource(R.string.proposal_note, it), Modifier, true) }

        BigButton(
            stringResource(R.string.proposal_accept),
            onClick = { scope.launch { approveProposal(c, proposalId, resultState) } },
            icon = AldebexIcons.check,
            style = BigButtonStyle.SUCCESS,
            modifier = Modifier.fillMaxWidth(),
        )
        BigButton(
            stringResource(R.string.proposal_reject),
            onClick = { scope.launch { rejectProposal(c, proposalId, resultState) } },
            style = BigButtonStyle.SECONDARY,
            icon = AldebexIcons.close,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// ---------------------------------------------------------------- album

@Composable
fun AlbumScreen(navigate: (Any) -> Unit, onBack: () -> Unit) {
    // Lists the messages in the order the flow emits them. Every entry, whatever its kind, opens
    // MessageViewRoute with the message id.
    val c = LocalContainer.current
    val all by c.messages.all.collectAsStateWithLifecycle(emptyList())

    SeniorScreen(title = stringResource(R.string.album_title), onBack = onBack) {
        if (all.isEmpty()) EmptyState(stringResource(R.string.album_empty), icon = AldebexIcons.photo)
        all.forEach { item ->
            val m = item.message
            // now and zone are read during composition, so the relative time label changes only
            // when the list recomposes.
            val when_ = PersianTime.relative(m.createdAt, c.clock.now(), c.clock.zone())
            when (m.kind) {
                MessageKind.PHOTO -> SeniorCard(
                    onClick = { navigate(MessageViewRoute(m.id)) },
                    contentDescription = stringResource(R.string.message_photo_desc, m.fromName),
                ) {
                    // A photo with no local path shows the downloading text. Once the flow emits a
                    // path, the cropped 4:3 image replaces it, which keeps every card the same
                    // shape.
                    if (item.localPath != null) {
                        Image(
                            painter = rememberAsyncImagePainter(File(item.localPath)),
                            contentDescription = stringResource(R.string.message_photo_desc, m.fromName),
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(4f / 3f)
                                .clip(RoundedCornerShape(18.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        BodyText(stringResource(R.string.message_downloading), Modifier, true)
                    }
                    Text(
                        "${stringResource(R.string.message_from, m.fromName)} · $when_",
                        style = AldebexTheme.type.caption,
                        color = AldebexTheme.colors.textSecondary,
                    )
                }
                MessageKind.VOICE -> BigListItem(
                    title = stringResource(R.string.message_voice),
                    onClick = { navigate(MessageViewRoute(m.id)) },
                    subtitle = "${stringResource(R.string.message_from, m.fromName)} · $when_",
                    icon = SeniorIcons.play,
                )
                MessageKind.TEXT -> BigListItem(
                    title = m.text.orEmpty(),
                    onClick = { navigate(MessageViewRoute(m.id)) },
                    subtitle = "${stringResource(R.string.message_from, m.fromName)} · $when_",
                    icon = AldebexIcons.message,
                )
            }
        }
    }
}

// ---------------------------------------------------------------- message viewer

@Composable
fun MessageViewScreen(messageId: String, onBack: () -> Unit) {
    // The flow is remembered per messageId, so recomposition does not create a new one.
    val c = LocalContainer.current
    val flow = remember(messageId) { c.messages.observe(messageId) }
    val item by flow.collectAsStateWithLifecycle(null)

    // Opening the message marks it read.
    LaunchedEffect(messageId) { c.messages.markRead(messageId) }

    // Until the message arrives, the title falls back to the album title.
    SeniorScreen(title = item?.message?.let { stringResource(R.string.message_from, it.fromName) }
        ?: stringResource(R.string.album_title), onBack = onBack) {
        // The body stays empty until the first non-null emission.
        val m = item ?: return@SeniorScreen
        val msg = m.message
        val message = msg
        val localPath = m.localPath
        val when_ = PersianTime.relative(msg.createdAt, c.clock.now(), c.clock.zone())
        Text(when_, style = AldebexTheme.type.caption, color = AldebexTheme.colors.textSecondary)

        when (message.kind) {
            MessageKind.PHOTO -> {
                if (localPath != null) {
                    Image(
                        painter = rememberAsyncImagePainter(File(localPath)),
                        contentDescription = stringResource(R.string.message_photo_desc, message.fromName),
                        // A fixed shape, so the image has a height to load into inside the scroll.
                        modifier = Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(20.dp)),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    BodyText(stringResource(R.string.message_downloading), Modifier, true)
                }
            }
            // VoicePlayer receives a null path while the file is not stored locally and shows the
            // downloading text in that case.
            MessageKind.VOICE -> VoicePlayer(localPath)
            MessageKind.TEXT -> SeniorCard {
                Text(message.text.orEmpty(), style = AldebexTheme.type.headline, color = AldebexTheme.colors.text)
            }
        }

        // For TEXT, the text is already the body. For photo and voice, it is shown as a caption,
        // and only when it is not blank.
        val caption = message.text
        if (message.kind != MessageKind.TEXT && !caption.isNullOrBlank()) {
            BodyText(caption)
        }
        // A reply is offered only for messages sent to the senior.
        if (message.direction == MessageDirection.TO_SENIOR) ReplySection(message)
    }
}

/**
 * Plays one voice file. It handles the case where the player cannot be created or prepared.
 */
@Composable
private fun VoicePlayer(path: String?) {
    var playing by remember { mutableStateOf(false) }
    // Keyed on path. A null path gives no player. Otherwise the player is prepared synchronously,
    // and any exception from setDataSource or prepare releases it and yields null. Missing files
    // and failed preparation therefore both show the downloading text.
    val player = remember(path) {
        path?.let { p -> MediaPlayer().let { mp -> runCatching { mp.apply { setDataSource(p); prepare() } }.onFailure { mp.release() }.getOrNull() } }
    }
    // Keyed on player, so the listener is attached again when a new player is created. The block's
    // last expression must be the DisposableEffectResult, which VoicePlayerDisposable returns from
    // this scope.
    DisposableEffect(player) {
        // When the clip ends, playing is reset so the button shows play again.
        player?.setOnCompletionListener { playing = false }
        VoicePlayerDisposable(this, player)
    }
    if (player == null) {
        BodyText(stringResource(R.string.message_downloading), Modifier, true)
        return
    }
    // The player is started or paused first, then the flag is flipped, so the label and icon
    // always show the action the next press will take.
    BigButton(
        text = stringResource(if (playing) R.string.message_pause else R.string.message_play),
        onClick = {
            if (playing) player.pause() else player.start()
            playing = !playing
        },
        icon = if (playing) SeniorIcons.pause else SeniorIcons.play,
        modifier = Modifier.fillMaxWidth().height(96.dp),
    )
}
