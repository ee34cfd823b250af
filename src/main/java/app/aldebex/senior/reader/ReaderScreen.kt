/*
 * Runs the reader screen as one composable whose layout is chosen entirely by the view model's
 * ReaderState. The states are the camera (or an explanation when there is no camera or no
 * permission), a progress row, recognised sentences with read controls, or a magnifier-only photo.
 * The state, the captured picture, the OCR availability and the voiceMissing flag come from flows
 * collected with lifecycle awareness. Contrast, torch, zoom and the denied flag live in
 * rememberSaveable so they survive recreation. A capture calls vm.onCaptureStarted first and then
 * launches captureFrame in the composition's scope. Progress, Picture and SentenceRow are private
 * building blocks reused across states.
 */
package app.aldebex.senior.reader

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.senior.R
import app.aldebex.senior.core.hasPermission
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.ui.CameraPreview
import app.aldebex.senior.ui.ChoiceButton
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.contrastMatrix
import app.aldebex.senior.ui.rememberCameraController
import app.aldebex.senior.ui.rememberPermissionRequest
import kotlinx.coroutines.launch

/**
 * Reader screen: the camera takes a photo, on-device text recognition turns it into sentences,
 * and each sentence can be read aloud. The photo doubles as a pinch-to-zoom magnifier.
 */
@Composable
fun ReaderScreen(
    onBack: () -> Unit,
    vm: ReaderViewModel = run {
        // The factory lambda given to viewModel runs only when no ReaderViewModel exists yet for
        // the current owner, so these resource strings and dependencies are read once and later
        // recompositions reuse the same instance.
        val container = LocalContainer.current
        viewModel {
            createSavedStateHandle()
            // cloud is null when the container has no cloud reader, so the view model gets a
            // cloud path only when one exists.
            ReaderViewModel(
                container.ocr,
                container.speaker,
                gapWord = container.app.getString(R.string.reader_gap_spoken),
                numbersCaution = container.app.getString(R.string.reader_numbers_spoken),
                loadRate = { currentVoiceRate(container) },
                cloud = if (container.cloudReader != null) ReadOnServerFunction(container) else null,
            )
        }
    },
) {
    // Read again here because the container in the default argument is local to that run block and
    // is not visible in the body.
    val container = LocalContainer.current
    val context = LocalContext.current

    // "Read it again" action, shared by every state that offers it.
    val reReadAction: @Composable () -> Unit = {
        BigButton(
            text = stringResource(R.string.reader_again),
            onClick = AgainAction(vm),
            modifier = Modifier.fillMaxWidth(),
            style = BigButtonStyle.SECONDARY,
            icon = SeniorIcons.camera,
        )
    }

    // Camera permission and camera availability.
    var granted by remember { mutableStateOf(context.hasPermission(Manifest.permission.CAMERA)) }
    // Saveable so the warning tone survives recreation, whereas granted uses plain remember and is
    // re-checked with hasPermission whenever the composable is created again.
    var denied by rememberSaveable { mutableStateOf(false) }
    // A single result sets both flags, so denied becomes true only after a refused request; before
    // the first request the permission banner uses the INFO tone.
    val request = rememberPermissionRequest { result -> granted = result; denied = !result }
    // Checked once for the lifetime of this composition; the result never changes while the screen
    // is shown.
    val hasCamera = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }

    // `contrast` is shared by the live camera preview and the captured photo.
    var contrast by rememberSaveable { mutableStateOf(false) }
    // The MutableState object itself is kept so it can be handed to captureFrame, while the
    // delegated torch on the next line serves the local toggle.
    val torchState = rememberSaveable { mutableStateOf(false) }
    var torch by torchState
    // Starts at 0f, the unzoomed end of the 0..1 range that setLinearZoom takes and that the
    // Slider uses by default.
    var zoom by rememberSaveable { mutableFloatStateOf(0f) }

    // Coroutines launched here are cancelled when this composable leaves composition, including a
    // capture still in flight.
    val scope = rememberCoroutineScope()
    val state by vm.state.collectAsStateWithLifecycle()
    val picture by vm.picture.collectAsStateWithLifecycle()
    val availability by container.ocr.availability.collectAsStateWithLifecycle()
    val voiceMissing by vm.voiceMissing.collectAsStateWithLifecycle()
    // Only the NotAvailable value switches the capture label to capture-only; every other
    // availability value counts as able to read.
    val canRead = availability != OcrAvailability.NotAvailable

    // These messages are spoken and also shown as banners below.
    val noText = stringResource(R.string.reader_no_text)
    // Resolved during composition because stringResource cannot be called inside the
    // LaunchedEffect coroutine; the banners further down reuse the same strings.
    val failed = stringResource(R.string.reader_failed)
    // Keyed on state, so the message is spoken once each time the state changes into
    // NothingReadable or Failed, not on every recomposition.
    LaunchedEffect(state) {
        when (state) {
            // The fully qualified names refer to the same ReaderState type as the short form used
            // elsewhere in this file.
            app.aldebex.senior.reader.ReaderState.NothingReadable -> container.speaker.speak(noText, vm.rate)
            app.aldebex.senior.reader.ReaderState.Failed -> container.speaker.speak(failed, vm.rate)
            else -> Unit
        }
    }

    SeniorScreen(title = stringResource(R.string.reader_title), onBack = onBack) {
      // Copying the delegated state into current allows smart casts, such as reading
      // current.captureFailed and current.sentences below.
      when (val current = state) {
        // ---- The camera (or, without camera/permission, an explanation) ---------------------------
        is ReaderState.Camera, app.aldebex.senior.reader.ReaderState.Capturing -> {
            // The checks run in order: no camera feature, then no permission, then the live
            // preview. A device without a camera is never offered the permission request.
            if (!hasCamera) {
                InfoBanner(stringResource(R.string.reader_no_camera), tone = Tone.WARN)
            } else if (!granted) {
                InfoBanner(
                    stringResource(R.string.reader_camera_denied),
                    tone = if (denied) Tone.WARN else Tone.INFO,
                )
                // Launches the system permission request; its answer comes back through the
                // callback given to rememberPermissionRequest above.
                BigButton(
                    text = stringResource(R.string.reader_allow_camera),
                    onClick = { request(listOf(Manifest.permission.CAMERA)) },
                    modifier = Modifier.fillMaxWidth(),
                    icon = SeniorIcons.camera,
                )
            } else {
                // Camera + torch + zoom.
                val controller = rememberCameraController()
                // A new controller starts unzoomed, so the saved slider position is applied to it.
                LaunchedEffect(controller) { runCatching { controller.setLinearZoom(zoom) } }
                // True only during Capturing; it disables the shutter button and changes its
                // label.
                val capturing = state is app.aldebex.senior.reader.ReaderState.Capturing

                // captureFailed exists only on the Camera state, so the warning appears after a
                // failed shot and not during Capturing.
                if (current is ReaderState.Camera && current.captureFailed) {
                    InfoBanner(stringResource(R.string.reader_capture_failed), tone = Tone.WARN)
                }

                Text(
                    stringResource(R.string.reader_hint),
                    color = AldebexTheme.colors.textSecondary,
                    style = AldebexTheme.type.body,
                )
                // Tall, dark-framed viewfinder, the same frame the captured photo gets.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(380.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(AldebexTheme.colors.text),
                ) { CameraPreview(controller, Modifier.fillMaxSize(), contrastOn = contrast) }

                // The capture action. Disabled while a capture runs so a double-tap is one shutter.
                BigButton(
                    text = stringResource(
                        when {
                            // Capturing takes priority over canRead. For example, while a capture
                            // runs with OCR NotAvailable, the label is still the capturing text.
                            capturing -> R.string.reader_capturing
                            canRead -> R.string.reader_capture
                            else -> R.string.reader_capture_only
                        },
                    ),
                    onClick = {
                        vm.onCaptureStarted()
                        scope.launch { captureFrame(context, controller, vm, torchState) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = SeniorIcons.camera,
                    enabled = !capturing,
                )

                // Torch + contrast toggles.
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The saved torch flag flips first and is then sent to the controller.
                    // runCatching keeps a controller error from escaping the click handler, and
                    // the flag flips either way.
                    ChoiceButton(
                        label = stringResource(if (torch) R.string.reader_torch_on else R.string.reader_torch_off),
                        selected = torch,
                        onClick = { torch = !torch; runCatching { controller.enableTorch(torch) } },
                        modifier = Modifier.weight(1f),
                    )
                    // The same contrast flag drives CameraPreview here and the Picture filter in
                    // the later states, so the choice carries over from the viewfinder to the
                    // photo.
                    ChoiceButton(
                        label = stringResource(R.string.reader_contrast),
                        selected = contrast,
                        onClick = { contrast = !contrast },
                        modifier = Modifier.weight(1f),
                    )
                }

                // Zoom — for reading a distant label without leaning in.
                Text(stringResource(R.string.reader_zoom), color = AldebexTheme.colors.text, style = AldebexTheme.type.caption)
                // Each move writes the saved zoom and the controller together; the LaunchedEffect
                // above reapplies the saved value when a new controller is created. The height is
                // set to the minimum touch target.
                Slider(
                    value = zoom,
                    onValueChange = { zoom = it; runCatching { controller.setLinearZoom(it) } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AldebexTheme.tokens.minTarget)
                        .semantics { contentDescription = context.getString(R.string.reader_zoom) },
                    colors = SliderDefaults.colors(
                        activeTrackColor = AldebexTheme.colors.accent,
                        thumbColor = AldebexTheme.colors.accent,
                        activeTickColor = AldebexTheme.colors.onAccent,
                        inactiveTrackColor = AldebexTheme.colors.border,
                        inactiveTickColor = AldebexTheme.colors.accent,
                    ),
                )
            }
        }

        // ---- Preparing / Reading ----------------------------------------------------------------
        app.aldebex.senior.reader.ReaderState.Preparing, app.aldebex.senior.reader.ReaderState.Reading -> {
            // One row serves both working states; only the status text differs between Preparing
            // and Reading.
            Progress(
                text = stringResource(
                    if (current == app.aldebex.senior.reader.ReaderState.Preparing) R.string.reader_preparing else R.string.reader_reading,
                ),
            )
            // The photo (if we have it) shows while we work.
            picture?.let { Picture(it, contrast, heightDp = 300) }
            // Offered while work is still running, so the user can start over without waiting.
            reReadAction()
        }

        // ---- Plain mode -------------------------------------------------------------------------
        is ReaderState.Read -> {
            // When no voice is available, its banner replaces the tap-to-read hint, and the read
            // buttons further down are also hidden.
            if (voiceMissing) {
                InfoBanner(stringResource(R.string.reader_voice_missing), tone = Tone.INFO)
            } else {
                Text(
                    stringResource(R.string.reader_sentence_hint),
                    color = AldebexTheme.colors.textSecondary,
                    style = AldebexTheme.type.caption,
                )
            }
            // Warn when any sentence has a gap mark "…" the recogniser could not read.
            if (current.sentences.any { it.contains("\u2026") }) {
                // One banner covers the whole list, shown when at least one sentence contains the
                // U+2026 ellipsis character.
                InfoBanner(
                    stringResource(R.string.reader_gap_notice),
                    tone = Tone.WARN,
                )
            }
            // The list position is the sentence's identity here: speaking is compared against it,
            // and readSentence receives it.
            val sentences = current.sentences
            // Same resource the view model gets as gapWord, so screen-reader text matches what
            // the speaker says for a gap.
            val gapWord = stringResource(R.string.reader_gap_spoken)
            sentences.forEachIndexed { index, sentence ->
                // What gets spoken in place of this sentence's gap marks; the row itself shows the raw text.
                val spoken = Sentences.spoken(sentence, gapWord)
                // Only the row whose index equals current.speaking is highlighted; a null speaking
                // value highlights none.
                SentenceRow(
                    text = sentence,
                    spoken = spoken,
                    speaking = current.speaking == index,
                    onClick = { vm.readSentence(index) },
                )
            }
            // Without a working voice there are no read buttons; the banner above says why.
            if (!voiceMissing) {
                // Exactly one of Stop and Read all is shown, chosen by whether a sentence is
                // currently being spoken.
                if (current.speaking != null) {
                    BigButton(stringResource(R.string.reader_stop), StopSpeakingAction(vm), Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY)
                } else {
                    BigButton(stringResource(R.string.reader_read_all), ReadAllAction(vm), Modifier.fillMaxWidth(), icon = SeniorIcons.speaker)
                }
                // The slower control stays visible whether or not a sentence is speaking.
                BigButton(
                    stringResource(R.string.reader_slower),
                    SlowerAction(vm),
                    Modifier.fillMaxWidth(),
                    style = BigButtonStyle.SECONDARY,
                )
            }
            // The photo sits beneath so a wrong read can be checked.
            Text(stringResource(R.string.reader_check_original), color = AldebexTheme.colors.textSecondary, style = AldebexTheme.type.caption)
            // Without a picture, neither the photo nor its contrast toggle is shown.
            picture?.let {
                Picture(it, contrast, heightDp = 260)
                ChoiceButton(stringResource(R.string.reader_contrast), contrast, { contrast = !contrast }, Modifier.fillMaxWidth())
            }
            reReadAction()
        }

        // ---- Magnifier-only: no text recognition here, it read nothing, or it failed.
        app.aldebex.senior.reader.ReaderState.NothingReadable, app.aldebex.senior.reader.ReaderState.MagnifierOnly, app.aldebex.senior.reader.ReaderState.Failed -> {
            // Polite live regions make screen readers announce these two banners when they appear,
            // in addition to the speech started by the LaunchedEffect. The MagnifierOnly banner
            // has no live region.
            if (current == app.aldebex.senior.reader.ReaderState.NothingReadable) InfoBanner(noText, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, Tone.WARN)
            else if (current == app.aldebex.senior.reader.ReaderState.Failed) InfoBanner(failed, Modifier.semantics { liveRegion = LiveRegionMode.Polite }, Tone.WARN)
            else InfoBanner(stringResource(R.string.reader_ocr_unavailable), tone = Tone.INFO)
            // Here the retry button sits above the photo, unlike in the Read state where it comes
            // last.
            reReadAction()
            // The photo, large, pinch-to-zoom.
            picture?.let {
                // The 380 dp height matches the camera viewfinder, so the photo appears at the
                // size it was framed.
                Picture(it, contrast, heightDp = 380)
                ChoiceButton(stringResource(R.string.reader_contrast), contrast, { contrast = !contrast }, Modifier.fillMaxWidth())
            }
        }
      }
    }
}

/** A spinner with a status line, announced politely to screen readers. */
@Composable
private fun Progress(text: String) {
    // The colour palette is read once so the row, spinner and text share it.
    val c = AldebexTheme.colors
    // mergeDescendants with an explicit contentDescription makes the spinner and the text one
    // accessibility node. The polite live region announces the text again when it changes from
    // preparing to reading.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.surfaceVariant)
            .semantics(mergeDescendants = true) {
                contentDescription = text
                liveRegion = LiveRegionMode.Polite
            }
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No progress value is given, so the spinner is indeterminate.
        CircularProgressIndicator(Modifier.size(30.dp), color = c.accent, strokeWidth = 4.dp, trackColor = c.border)
        // Fixed gap between the spinner and the status text.
        Spacer(Modifier.width(12.dp))
        // The text is still shown visually, while screen readers use the merged description.
        Text(text, color = c.text, style = AldebexTheme.type.body)
    }
}

/** The captured photo with pinch-to-zoom. The contrast filter ([contrastMatrix]) only changes how
 *  the photo is drawn; the bitmap itself stays untouched. Zoom and pan reset for each new bitmap. */
@Composable
private fun Picture(bitmap: Bitmap, contrast: Boolean, heightDp: Int) {
    // remember(bitmap) recreates scale and offset when the bitmap changes, which is how a new
    // photo starts at 1x and unpanned.
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    // Pinch zoom multiplies the scale and is clamped to 1..6. For example, 5 × 1.5 = 7.5 is
    // clamped to 6, and 1 × 0.5 stays at 1. Pan is added as given, and rotation is ignored.
    val transform = rememberTransformableState { zoomChange, pan, _ ->
        scale = (scale * zoomChange).coerceIn(1f, 6f)
        offset += pan
    }
    // Gestures are read on the fixed-size Box while the transform is applied to the Image inside
    // it. The clip keeps the enlarged image within the rounded frame.
    Box(
        Modifier
            .fillMaxWidth()
            .height(heightDp.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(AldebexTheme.colors.text)
            .transformable(transform),
    ) {
        // ContentScale.Fit first fits the whole bitmap into the box, and graphicsLayer then scales
        // and shifts that fitted image. The colour filter applies only when contrast is on.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = stringResource(R.string.reader_photo_desc),
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y },
            contentScale = ContentScale.Fit,
            colorFilter = if (contrast) ColorFilter.colorMatrix(ColorMatrix(contrastMatrix().array)) else null,
        )
    }
}

/**
 * One recognised sentence as its own tappable row; tapping reads it aloud. The row shows [text]
 * as recognised; screen readers get [spoken], the same text with gap marks replaced by the
 * spoken gap word.
 */
@Composable
private fun SentenceRow(text: String, spoken: String, speaking: Boolean, onClick: () -> Unit) {
    // Tokens supply the minimum touch target, the colours and the type styles for the row.
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(22.dp)
    // The row is at least the larger of minTarget and 72 dp. While speaking, its border is three
    // times the normal width in the accent colour; for example, a 2 dp border becomes 6 dp.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = maxOf(t.minTarget, 72.dp))
            .clip(shape)
            .background(if (speaking) c.surfaceVariant else c.surface)
            .border(if (speaking) c.borderWidth * 3 else c.borderWidth, if (speaking) c.accent else c.border, shape)
            .aldebexClickable(label = stringResource(R.string.reader_read_this), onClick = onClick)
            // What a screen reader speaks — the spoken form, so it matches what the speaker says.
            .semantics(mergeDescendants = true) { contentDescription = spoken }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The null description marks the icon as decorative, since the merged row description
        // already carries the spoken sentence.
        Icon(SeniorIcons.speaker, null, modifier = Modifier.size(30.dp), tint = c.accent)
        // weight(1f) gives the text all the width left after the icon, so long sentences wrap
        // rather than push the icon out.
        Text(text = text, modifier = Modifier.weight(1f), color = c.text, style = t.type.title)
    }
}
