package app.aldebex.senior.reminders

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColors
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.Blueprint
import app.aldebex.senior.R
import coil.compose.rememberAsyncImagePainter
import java.io.File
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.comparisons.maxOf

@Composable
private fun AlertContent(
    fire: AlarmFire,
    details: AlertActivity.AlertDetails?,
    bp: Blueprint,
    answered: AlertAnswer?,
    onAnswer: (AlertAnswer) -> Unit,
) {
    val t = AldebexTheme.tokens
    val c = t.colors
    // This is an exact, case-sensitive string match, so any other spelling counts as a
    // non-medication alert.
    val isMed = fire.kind == "MED"

    // Pulsing attention tint while unanswered, when flash alerts are on and animations are enabled.
    val tint = if (bp.feedback.flashAlerts && answered == null && ValueAnimator.areAnimatorsEnabled()) {
        val inf = rememberInfiniteTransition(label = "flash")
        // Alpha rises from 0 to 0.35 over 500 ms, then falls back, so one full pulse takes one
        // second.
        val a by inf.animateFloat(0f, 0.35f, infiniteRepeatable(tween(500), RepeatMode.Reverse), label = "flashA")
        a
    } else 0f

    // dueAt is read as epoch milliseconds and shown in the device's current zone, so the spoken
    // time follows the zone setting, not the zone in which it was scheduled.
    val time = LocalDateTime.ofInstant(Instant.ofEpochMilli(fire.dueAt), ZoneId.systemDefault()).toLocalTime()

    Box(Modifier.fillMaxSize().background(c.background), contentAlignment = Alignment.TopStart) {
        // This overlay sits between the background and the content. When the tint is 0 it is fully
        // transparent, so it is always drawn and needs no condition.
        Box(Modifier.fillMaxSize().background(c.attention.copy(alpha = tint)))
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Spacer(Modifier.height(12.dp))

            // Reference photo, or an icon on the pill colour.
            val photo = details?.photoPath
            val painter = if (photo != null) rememberAsyncImagePainter(File(photo)) else null
            Box(
                Modifier.size(160.dp).clip(CircleShape)
                    .background(details?.color?.let { AldebexColors.fromHex(it) } ?: c.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                if (painter != null) {
                    Image(painter, stringResource(R.string.alert_photo_desc), contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize())
                } else {
                    // With a pill colour, onPill picks the icon tint drawn on that colour. Without
                    // one, the accent is drawn on surfaceVariant.
                    Icon(if (isMed) AldebexIcons.Pill else AldebexIcons.Clock, null,
                        Modifier.size(88.dp),
                        tint = if (details?.color != null) onPill(details?.color) else c.accent)
                }
            }

            // For a medication the title goes into the medication template.
            // For anything else it is shown as is.
            val title = if (isMed) stringResource(R.string.alert_med_title, fire.title) else fire.title
            Text(
                title,
                style = t.type.headline, color = c.text, textAlign = TextAlign.Center,
                modifier = Modifier.semantics {
                    heading()
                    // Announced by the screen reader as soon as the alert opens.
                    liveRegion = LiveRegionMode.Assertive
                },
            )
            Text(
                stringResource(R.string.alert_at, PersianTime.spokenTime(time)),
                style = t.type.title, color = c.textSecondary,
            )
            // Dose and instructions; without details, the fire's own subtitle.
            val detail = listOfNotNull(details?.dose, details?.instructions,
                if (details == null) fire.subtitle else null).joinToString(" \u00b7 ")
            // If every part is null the joined string is empty, and a blank subtitle is also
            // skipped.
            if (detail.isNotBlank()) {
                Text(detail, style = t.type.body, color = c.text, textAlign = TextAlign.Center)
            }

            Spacer(Modifier.height(8.dp))

            // The buttons show only until an answer exists. After that the confirmation replaces
            // them, so this screen cannot send a second answer.
            if (answered == null) {
                // Big confirm — at least the minimum touch target and 80dp tall.
                val takenLabel = stringResource(if (isMed) R.string.alert_taken else R.string.alert_done)
                BigButton(
                    takenLabel,
                    { onAnswer(AlertAnswer.TAKEN) },
                    Modifier.fillMaxWidth().height(maxOf(t.minTarget, 80.dp)),
                    style = BigButtonStyle.SUCCESS, icon = AldebexIcons.Check,
                )
                BigButton(
                    stringResource(R.string.alert_later),
                    { onAnswer(AlertAnswer.LATER) },
                    Modifier.fillMaxWidth().height(maxOf(t.minTarget, 72.dp)),
                    style = BigButtonStyle.SECONDARY, icon = AldebexIcons.Clock,
                )
                // Only medication alerts offer the unsure answer.
                if (isMed) {
                    BigButton(
                        stringResource(R.string.alert_unsure),
                        { onAnswer(AlertAnswer.UNSURE) },
                        Modifier.fillMaxWidth().height(maxOf(t.minTarget, 72.dp)),
                        style = BigButtonStyle.SECONDARY,
                    )
                }
            } else {
                // This `when` is used as a value with no else, so a new AlertAnswer constant will
                // not compile until it gets a message here.
                val messageRes = when (answered) {
                    AlertAnswer.TAKEN -> R.string.alert_recorded_taken
                    AlertAnswer.LATER -> R.string.alert_recorded_later
                    AlertAnswer.UNSURE -> R.string.alert_recorded_unsure
                }
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(c.success).padding(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(messageRes),
                        style = t.type.title, color = c.onSuccess, textAlign = TextAlign.Center,
                        modifier = Modifier.semantics {
                            // Polite waits for current speech to finish, unlike the assertive
                            // title announced on open.
                            liveRegion = LiveRegionMode.Polite
                        },
                    )
                }
            }
        }
    }
}
