/*
 * Wires the assistant view model to the app container's voice input, speaker, captions, action
 * executor, device context and string lookup. It also supplies a routine that summarises today's
 * plan. The screen collects the view model's state and redraws from it: hints, the heard
 * utterance, the reply caption, a contact chooser, confirmation sheets, mic or typed input, and a
 * never-mind button. A separate stream of one-off events drives navigation, the microphone
 * permission prompt and closing. User input flows back only through view model calls.
 */
package app.aldebex.senior.assistant

import android.Manifest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.CaptionBar
import app.aldebex.designsystem.components.ConfirmSheet
import app.aldebex.designsystem.components.ConfirmSheetKind
import app.aldebex.designsystem.components.MicButton
import app.aldebex.designsystem.components.MicState
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianDigits
import app.aldebex.model.DoseState
import app.aldebex.model.SosTrigger
import app.aldebex.senior.AppContainer
import app.aldebex.senior.R
import app.aldebex.senior.calls.PersonAvatar
import app.aldebex.senior.nav.LocalContainer
import app.aldebex.senior.nav.ReaderRoute
import app.aldebex.senior.nav.SosRoute
import app.aldebex.senior.nav.TodayRoute
import app.aldebex.senior.reminders.ScheduleMath
import app.aldebex.senior.today.TodayKind
import app.aldebex.senior.today.TodayPlan
import app.aldebex.senior.ui.BigListItem
import app.aldebex.senior.ui.BigTextField
import app.aldebex.senior.ui.BodyText
import app.aldebex.senior.ui.InfoBanner
import app.aldebex.senior.ui.QuickButton
import app.aldebex.senior.ui.SeniorIcons
import app.aldebex.senior.ui.SeniorScreen
import app.aldebex.senior.ui.Tone
import app.aldebex.senior.ui.CancelWindowSheet
import app.aldebex.senior.ui.formText
import app.aldebex.senior.ui.rememberPermissionRequest

import kotlinx.coroutines.flow.first

/**
 * The executor gets a callback that presses SOS with the VOICE trigger. The context provider is a
 * lambda, so the blueprint, contacts, apps, time and zone are read fresh each time the view model
 * calls it. The summary lambda calls the suspending `first()`, so it runs inside a coroutine and
 * waits for one emission of today's doses.
 */
internal fun assistantViewModel(c: AppContainer): AssistantViewModel =
    AssistantViewModel(
        voice = c.voiceInput(),
        speaker = c.speaker,
        captions = c.captions,
        executor = c.actionExecutor { c.sos.press(SosTrigger.VOICE) },
        contextProvider = { AssistantContext(c.config.currentBlueprint(), c.config.contactsNow().map { it.contact }, c.installedApps.list(), c.clock.localNow(), c.clock.zone()) },
        text = { id, args -> c.app.getString(id, *args) },
        todaySummary = {
            val zone = c.clock.zone(); val date = ScheduleMath.dateOf(c.clock.now(), zone); val start = ScheduleMath.startOfDay(date, zone)
            val items = TodayPlan.build(c.config.medicationsNow().map { it.plan to it.photoPath }, c.config.remindersNow(), c.doses.between(start, start + 86_400_000L).first(), date, zone)
            if (items.isEmpty()) c.app.getString(R.string.today_summary_empty) else c.app.getString(
                R.string.today_summary,
                PersianDigits.toPersian(items.count { it.kind == TodayKind.MED }),
                PersianDigits.toPersian(items.count { it.kind != TodayKind.MED }),
                PersianDigits.toPersian(items.count { it.state == DoseState.TAKEN }),
            )
        },
    )

/**
 * The voice assistant screen: mic input, a typed fallback, and confirmation
 * sheets for pending actions.
 */
@Composable
fun AssistantScreen(
    navigate: (Any) -> Unit,
    onBack: () -> Unit,
    vm: AssistantViewModel = LocalContainer.current.let { container ->
        viewModel(factory = viewModelFactory {
            // Runs only when no view model is stored yet for this owner. Later recompositions
            // reuse the stored instance, so the container captured here matters only on first
            // creation.
            initializer {
                // The handle itself goes unused.
                createSavedStateHandle()
                assistantViewModel(container)
            }
        })
    },
) {
    // Collection pauses while the lifecycle is below STARTED, so `ui` holds the last value
    // received until the screen is started again.
    val ui by vm.state.collectAsStateWithLifecycle()
    // The draft text lives in the composable, not the view model. It survives rotation through
    // saved state and is cleared only after a send.
    var typed by rememberSaveable { mutableStateOf("") }
    // The permission result goes back to the view model. That is the only path by which
    // `micDenied` can change from this screen.
    val request = rememberPermissionRequest { granted -> vm.onMicPermissionResult(granted) }

    // Stop any listening session once the screen is no longer visible.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { vm.onHidden() }
    // Keyed on Unit, so the collector starts once when the screen enters composition and is not
    // restarted on recomposition. `navigate` and `onBack` are the lambdas captured at that first
    // launch.
    LaunchedEffect(Unit) {
        vm.events.collect { event ->
            when (event) {
                AssistantEvent.OpenToday -> navigate(TodayRoute)
                AssistantEvent.OpenReader -> navigate(ReaderRoute)
                AssistantEvent.OpenSos -> navigate(SosRoute)
                // Only RECORD_AUDIO is requested. The grant or denial returns through the callback
                // registered above.
                AssistantEvent.RequestMicPermission -> request(listOf(Manifest.permission.RECORD_AUDIO))
                AssistantEvent.Close -> onBack()
            }
        }
    }

    val t = AldebexTheme.tokens
    SeniorScreen(stringResource(R.string.assistant_title), onBack = onBack) {
        // Hints show only before the first exchange.
        if (ui.utterance == null && ui.reply == null) {
            BodyText(formText(R.string.assistant_hint, R.string.assistant_hint_shoma), center = true)
            Text(
                stringResource(R.string.assistant_examples),
                style = t.type.caption,
                color = t.colors.textSecondary,
            )
        }
        ui.utterance?.let {
            Text(stringResource(R.string.assistant_heard, it), style = t.type.title, color = t.colors.text)
        }
        /* The reply shows as a caption unless the theme is text-first
           without captions. */
        ui.reply?.let {
            // Hidden only when the theme is text-first and captions are switched off.
            if (t.showCaptions || !t.textFirst) CaptionBar(it)
        }

        // The chooser appears whenever the view model offers candidates. Each avatar is built from
        // the label alone, and a tap passes that candidate back to the view model.
        if (ui.candidates.isNotEmpty()) {
            Text(stringResource(R.string.assistant_which), style = t.type.title, color = t.colors.text)
            ui.candidates.forEach { c ->
                BigListItem(
                    title = c.label,
                    onClick = { vm.onCandidate(c) },
                    leading = { PersonAvatar(c.label, null, size = 64.dp) },
                )
            }
        }

        // Pending actions with a cancel window use the countdown sheet.
        ui.confirm?.takeIf { it.cancelWindow }?.let { pending ->
            CancelWindowSheet(
                title = pending.prompt,
                cancelLabel = pending.secondsLeft?.let { stringResource(R.string.cancel_countdown, PersianDigits.toPersian(it)) }
                    ?: stringResource(R.string.cancel),
                onCancel = vm::cancelAll,
                avatar = pending.contactName?.let { { PersonAvatar(it, null, size = 80.dp) } },
                nowLabel = stringResource(R.string.yes),
                onNow = vm::onYes,
            )
        }

        // The two `takeIf` guards make this sheet and the countdown sheet above mutually
        // exclusive. Inside this block `cancelWindow` is false, so cancel resolves to `onNo`, the
        // label to the plain "no" string and the kind to YES_NO. In the countdown sheet, a null
        // `secondsLeft` falls back to the plain cancel label; a value of 5 shows the countdown
        // string with 5 in Persian digits.
        ui.confirm?.takeIf { !it.cancelWindow }?.let { pending ->
            ConfirmSheet(
                question = pending.prompt,
                onConfirm = vm::onYes,
                onCancel = if (pending.cancelWindow) vm::cancelAll else vm::onNo,
                noLabel = if (pending.cancelWindow) pending.secondsLeft?.let {
                    stringResource(R.string.cancel_countdown, PersianDigits.toPersian(it))
                } ?: stringResource(R.string.cancel) else stringResource(R.string.no),
                kind = if (pending.cancelWindow) ConfirmSheetKind.CANCEL_WINDOW else ConfirmSheetKind.YES_NO,
                stepLabel = pending.step,
                avatar = pending.contactName?.let { { PersonAvatar(it, null, size = 80.dp) } },
            )
        }

        // The string is resolved here so it can be compared with the reply. When the reply already
        // says the mic is denied, the banner is skipped and the message does not appear twice.
        val micDenied = stringResource(R.string.assistant_mic_denied)
        if (ui.micDenied && ui.reply != micDenied) InfoBanner(micDenied, tone = Tone.INFO)

        // The mic is offered only when a recognizer exists and permission has not been denied.
        // Otherwise the typed field below becomes the only input.
        if (ui.recognizerAvailable && !ui.micDenied) {
            // Shown even while the keyboard is open.
            MicButton(
                state = when (ui.phase) {
                    // Any phase other than LISTENING or THINKING shows the idle mic.
                    AssistantPhase.LISTENING -> MicState.LISTENING
                    AssistantPhase.THINKING -> MicState.THINKING
                    else -> MicState.IDLE
                },
                onClick = vm::onMic,
                level = ui.level,
            )
        }

        // Typed input whenever voice is unavailable or the mic is denied;
        // otherwise a button switches to the keyboard.
        if (ui.typing || !ui.recognizerAvailable || ui.micDenied) {
            // Shown when the view model has switched to typing, or when voice cannot be used at
            // all. In that second case the keyboard-switch button never appears.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BigTextField(
                    value = typed,
                    onValueChange = { typed = it },
                    label = stringResource(R.string.assistant_type_label),
                )
                // Disabled while the draft is blank, so text that is empty or only whitespace is
                // never sent. The draft is cleared right after it is handed to the view model.
                BigButton(
                    stringResource(R.string.assistant_type_send),
                    onClick = { vm.onUtterance(typed); typed = "" },
                    modifier = Modifier.fillMaxWidth(),
                    icon = SeniorIcons.send,
                    enabled = typed.isNotBlank(),
                )
            }
        } else {
            // This only asks the view model to switch modes. The text field appears once the state
            // it publishes reports typing.
            BigButton(
                stringResource(R.string.assistant_keyboard),
                onClick = vm::showKeyboard,
                modifier = Modifier.fillMaxWidth(),
                style = BigButtonStyle.SECONDARY,
                icon = SeniorIcons.keyboard,
            )
        }

        // A never-mind button cancels everything pending.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Uses the same cancel-all handler as the countdown sheet, so it drops any pending
            // action as well as the current exchange.
            QuickButton(stringResource(R.string.never_mind), onClick = vm::cancelAll, modifier = Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY, icon = AldebexIcons.close)
        }
    }
}
