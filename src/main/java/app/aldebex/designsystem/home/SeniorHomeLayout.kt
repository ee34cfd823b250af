/*
 * Builds the senior's home page from a Blueprint, a SeniorHomeState snapshot and a
 * SeniorHomeCallbacks bundle. The composables here keep no state of their own: every change
 * arrives as a new state, and every tap leaves through a callback. SeniorHomeLayout emits the
 * sections in order inside one scrolling column, and tilesFor chooses the tiles that Tiles splits
 * into rows and hands one by one to Tile. Line, CardRow, ChoicePill and Tile build their modifiers
 * the same way: clip, fill, border, the speaking click from aldebexClickable, and then a merged
 * semantics node, so each reads as one control.
 */
package app.aldebex.designsystem.home

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.aldebex.designsystem.components.BigButton
import app.aldebex.designsystem.components.BigButtonStyle
import app.aldebex.designsystem.components.CaptionBar
import app.aldebex.designsystem.components.SosBar
import app.aldebex.designsystem.components.aldebexClickable
import app.aldebex.designsystem.components.WholeWordsText
import app.aldebex.designsystem.icons.AldebexIcons
import app.aldebex.designsystem.theme.AldebexColorScheme
import app.aldebex.designsystem.theme.AldebexTheme
import app.aldebex.engine.text.PersianCalendarNames
import app.aldebex.engine.text.PersianDigits
import app.aldebex.engine.text.PersianTime
import app.aldebex.model.Blueprint
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.TileId

/**
 * The senior's home page, top to bottom: the clock, date, battery and connection; who is
 * watching; an SOS countdown with its cancel button, or who answered the SOS; the notices; the
 * pending proposal and the newest message; the last spoken line; the assistant button (unless
 * the voice bar leads); the tiles; and the SOS bar when the senior turned it on.
 *
 * The tiles are those of [home]'s list whose module is on, as many as its layout holds (two
 * columns for [Layout.GRID], one for [Layout.FOCUS]); with [SeniorHomeState.hasMore] the last
 * place goes to the "more" tile. Each tile shows its badge from [SeniorHomeState.badges].
 */
@Composable
fun SeniorHomeLayout(
    home: Blueprint,
    state: SeniorHomeState,
    callbacks: SeniorHomeCallbacks,
    modifier: Modifier,
    scrollState: ScrollState,
) {
    val t = AldebexTheme.tokens
    // The scroll comes before the padding, so the 16 dp padding belongs to the scrolled content
    // and scrolls away with it rather than framing a fixed viewport.
    Column(
        modifier
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header emits its clock column and, as a sibling, the viewers line, so both become direct
        // children of this column and get the 14 dp spacing.
        Header(state, callbacks)

        // Copied into a local so the null check can smart-cast; null means no countdown is
        // running, and the block is absent rather than shown at zero.
        val countdown = state.countdownSeconds
        if (countdown != null) SosCountdown(countdown, callbacks.onSosCancel)
        state.ackText?.let { names ->
            Line(AldebexIcons.check, "پیام کمک را دیدند: $names", t.colors.success, onTap = null)
        }

        // take keeps at most maxLines notices in list order; a maxLines of 0 folds every notice,
        // and a negative value would make take throw.
        val shown = state.notices.take(state.maxLines)
        shown.forEach { NoticeRow(it, callbacks) }
        // Example: 5 notices with maxLines 3 show 3 and fold 2, giving a line counting 2 more;
        // with no more notices than lines the difference is 0 and no line is drawn.
        val folded = state.notices.size - shown.size
        if (folded > 0) {
            // The folded line reports OVERFLOW_ID through the same onNoticeTap that real notices
            // use, so whatever receives it must tell that id apart from notice ids.
            Line(
                AldebexIcons.more,
                "${PersianDigits.toPersian(folded)} مورد دیگر",
                t.colors.textSecondary,
                onTap = { callbacks.onNoticeTap(SeniorHomeState.OVERFLOW_ID) },
            )
        }

        // CardRow's spoken click label is the title, so a tap speaks who made the proposal, not
        // its summary.
        state.card?.let { CardRow(AldebexIcons.users, "${it.createdByName} پیشنهادی دارد", it.summary, callbacks.onProposal) }
        state.cardMessage?.let { CardRow(AldebexIcons.message, "پیام از ${it.fromName}", it.preview, callbacks.onMessage) }

        state.caption?.let { CaptionBar(it) }

        // The assistant button needs both a voice-bar-free page and the assistant module turned
        // on; either one alone hides it.
        if (!state.voiceFirst && home.isModuleEnabled(ModuleId.ASSISTANT)) {
            BigButton(
                "با من صحبت کنید",
                onClick = callbacks.onAssistant,
                modifier = Modifier.fillMaxWidth(),
                icon = AldebexIcons.mic,
            )
        }

        // The tile list is worked out again on each recomposition, so a module switched off in the
        // blueprint drops its tile on the next frame.
        Tiles(tilesFor(home, state.hasMore), home.layout, state, callbacks)

        if (state.sosButtonEnabled) SosBar(callbacks.onSos)
    }
}

/**
 * The tiles the page shows for [home]: its list in order, without tiles whose module is off,
 * cut to the layout's capacity. With [hasMore] the "more" tile takes the last place.
 */
internal fun tilesFor(home: Blueprint, hasMore: Boolean): List<TileId> {
    // A tile with no module is always kept; a tile with a module is kept only while that module is
    // enabled.
    val on = home.tiles.filter { tile -> moduleOf(tile)?.let { home.isModuleEnabled(it) } ?: true }
    val capacity = home.layout.capacity
    // Example with capacity 4 and on = [CALL, MORE, MEDS, TODAY, ALBUM]: with hasMore, MORE is
    // removed, 3 are taken, and MORE is appended to give [CALL, MEDS, TODAY, MORE]; without it the
    // result is [CALL, MORE, MEDS, TODAY], with MORE left where listed. With hasMore, capacity
    // must be at least 1, since take throws on a negative count.
    return if (hasMore) on.filter { it != TileId.MORE }.take(capacity - 1) + TileId.MORE else on.take(capacity)
}

/** The module a tile belongs to; family and "more" belong to none and always show. */
private fun moduleOf(tile: TileId): ModuleId? = when (tile) {
    // The when has no else branch, so a new TileId will not compile until it is mapped here, in
    // tileIcon and in tileLabel.
    TileId.CALL -> ModuleId.CALLS
    TileId.MESSAGE -> ModuleId.MESSAGES
    TileId.MEDS -> ModuleId.MEDS
    TileId.TODAY -> ModuleId.TODAY
    TileId.READ -> ModuleId.READER
    TileId.ALBUM -> ModuleId.ALBUM
    TileId.FAMILY, TileId.MORE -> null
}

/**
 * The icon drawn above each tile's label; MORE shares its icon with the folded-notices line.
 */
private fun tileIcon(tile: TileId): ImageVector = when (tile) {
    TileId.CALL -> AldebexIcons.call
    TileId.MESSAGE -> AldebexIcons.message
    TileId.MEDS -> AldebexIcons.pill
    TileId.TODAY -> AldebexIcons.calendar
    TileId.READ -> AldebexIcons.eye
    TileId.ALBUM -> AldebexIcons.photo
    TileId.FAMILY -> AldebexIcons.users
    TileId.MORE -> AldebexIcons.more
}

/**
 * Each label is fixed except MORE's, which the state supplies, so the caller can name that tile.
 */
private fun tileLabel(tile: TileId, moreLabel: String): String = when (tile) {
    TileId.CALL -> "تماس"
    TileId.MESSAGE -> "پیام"
    TileId.MEDS -> "داروها"
    TileId.TODAY -> "امروز"
    TileId.READ -> "خواندن"
    TileId.ALBUM -> "آلبوم"
    TileId.FAMILY -> "خانواده"
    TileId.MORE -> moreLabel
}

/** The clock and date, then battery, connection and who is watching. */
@Composable
private fun Header(state: SeniorHomeState, callbacks: SeniorHomeCallbacks) {
    val t = AldebexTheme.tokens
    val c = t.colors
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The clock shows state.now, so the displayed time moves only when a new state arrives
        // with a later value.
        Text(PersianTime.clock(state.now.toLocalTime()), color = c.text, style = t.type.display)
        Text(PersianCalendarNames.weekdayDayMonth(state.now.toLocalDate()), color = c.textSecondary, style = t.type.title)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null battery percentage hides the whole battery group, icon included.
            state.batteryPercent?.let { percent ->
                Row(
                    Modifier.semantics(mergeDescendants = true) {},
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(AldebexIcons.battery, null, Modifier.size(26.dp), tint = c.textSecondary)
                    Text("باتری ${PersianDigits.toPersian(percent)}٪", color = c.textSecondary, style = t.type.caption)
                    // Unlike its neighbours, the charging icon carries a description, so the
                    // merged row reads the percentage followed by the charging words.
                    if (state.charging) Icon(AldebexIcons.charging, "در حال شارژ", Modifier.size(22.dp), tint = c.success)
                }
            }
            // Connection is shown only when it is lost; while online the header says nothing about
            // it.
            if (!state.online) {
                Row(
                    Modifier.semantics(mergeDescendants = true) {},
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(AldebexIcons.offline, null, Modifier.size(26.dp), tint = c.textSecondary)
                    Text("اینترنت وصل نیست", color = c.textSecondary, style = t.type.caption)
                }
            }
        }
    }
    // Names are joined with the Persian comma, and a tap goes to onWhoSees; an empty list draws no
    // line.
    if (state.viewers.isNotEmpty()) {
        Line(AldebexIcons.eye, "الان می‌بینند: ${state.viewers.joinToString("، ")}", c.accent, callbacks.onWhoSees)
    }
}

/** The running SOS countdown: how long until help is called, and a big cancel button. */
@Composable
private fun SosCountdown(seconds: Int, onCancel: () -> Unit) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(20.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.danger)
            .border(c.borderWidth, c.border, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This is the assertive live region, unlike the polite ones elsewhere on the page, so each
        // new seconds value interrupts current speech.
        Text(
            "تا ${PersianDigits.toPersian(seconds)} ثانیهٔ دیگر کمک خبر می‌شود",
            color = c.onDanger,
            style = t.type.headline,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Assertive },
        )
        // The SECONDARY style uses the surface fill with an outline, so the cancel button stands
        // out against the red block around it.
        BigButton("لغو", onClick = onCancel, modifier = Modifier.fillMaxWidth(), style = BigButtonStyle.SECONDARY, icon = AldebexIcons.close)
    }
}

/**
 * Chooses the colour of a notice's icon and border from its tone.
 */
private fun noticeColor(tone: NoticeTone, c: AldebexColorScheme): Color = when (tone) {
    NoticeTone.INFO -> c.accent
    NoticeTone.ATTENTION -> c.attention
    NoticeTone.DANGER -> c.danger
}

/** A notice: tapping its line reports its id; each choice below it reports the choice's id. */
@Composable
private fun NoticeRow(notice: HomeNotice, callbacks: SeniorHomeCallbacks) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val mark = noticeColor(notice.tone, c)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping the notice line reports only the notice's id; a choice reports both ids.
        Line(notice.icon, notice.text, mark, onTap = { callbacks.onNoticeTap(notice.id) })
        if (notice.choices.isNotEmpty()) {
            // Every choice pill has weight 1, so the choices split the row's width equally,
            // whatever their labels.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                notice.choices.forEach { choice ->
                    ChoicePill(choice, Modifier.weight(1f)) { callbacks.onChoice(notice.id, choice.id) }
                }
            }
        }
    }
}

@Composable
private fun ChoicePill(choice: NoticeChoice, modifier: Modifier, onClick: () -> Unit) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(16.dp)
    // The pill is at least the theme's touch target tall, and it taps without the haptics that
    // BigButton turns on.
    Column(
        modifier
            .heightIn(min = t.minTarget)
            .clip(shape)
            .background(c.surface)
            .border(c.borderWidth, c.border, shape)
            .aldebexClickable(choice.label, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = choice.label }
            .padding(6.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is optional; without one the pill shows only its caption-size label.
        choice.icon?.let { Icon(it, null, Modifier.size(30.dp), tint = c.text) }
        Text(choice.label, color = c.text, style = t.type.caption, textAlign = TextAlign.Center)
    }
}

/** A full-width line led by [icon] in [mark]; a button that speaks [text] when [onTap] is given. */
@Composable
private fun Line(icon: ImageVector, text: String, mark: Color, onTap: (() -> Unit)?) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(16.dp)
    var row = Modifier
        .fillMaxWidth()
        .heightIn(min = t.minTarget)
        .clip(shape)
        .background(if (c.isHighContrast) c.surface else mark.copy(alpha = 0.14f).compositeOver(c.surface))
        .border(maxOf(c.borderWidth, 2.dp), mark, shape)
    // Without onTap the line is only information: it is merged for reading but is neither
    // focusable as a button nor spoken on touch.
    if (onTap != null) row = row.aldebexClickable(text, onClick = onTap)
    row = row
        .semantics(mergeDescendants = true) {}
        .padding(horizontal = 14.dp, vertical = 10.dp)
    // Saffron is too pale for a glyph on paper, so attention icons take the ink.
    val ink = if (mark == c.attention && !c.isHighContrast) c.text else mark
    Row(row, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(28.dp), tint = ink)
        // The weight gives the text all the width the icon leaves, so long notices wrap instead of
        // pushing past the edge.
        Text(text, color = c.text, style = t.type.body, modifier = Modifier.weight(1f))
    }
}

/** A card for something waiting: its [title] over a [body] line, the whole card one button. */
@Composable
private fun CardRow(icon: ImageVector, title: String, body: String, onClick: () -> Unit) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(20.dp)
    // The whole card is one click target, and it always has an accent border at least 2 dp wide,
    // so waiting items differ from the plain tiles.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(c.surface)
            .border(maxOf(c.borderWidth, 2.dp), c.accent, shape)
            .aldebexClickable(title, onClick = onClick)
            .semantics(mergeDescendants = true) {}
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(36.dp), tint = c.accent)
        Column(Modifier.weight(1f)) {
            // The title is marked as a heading inside the merged node, so screen-reader heading
            // navigation can jump between cards.
            Text(title, color = c.text, style = t.type.title, modifier = Modifier.semantics { heading() })
            Text(body, color = c.textSecondary, style = t.type.body)
        }
    }
}

/** The tiles in rows of two (grid) or one (focus). */
@Composable
private fun Tiles(tiles: List<TileId>, layout: Layout, state: SeniorHomeState, callbacks: SeniorHomeCallbacks) {
    val columns = when (layout) {
        Layout.GRID -> 2
        Layout.FOCUS -> 1
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Example: 5 tiles in GRID give rows of 2, 2 and 1; in FOCUS each tile gets its own row.
        tiles.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { tile ->
                    val onClick = if (tile == TileId.MORE && state.hasMore) callbacks.onMore else { { callbacks.onTile(tile) } }
                    // A tile with no entry in badges gets a null badge and draws no circle.
                    Tile(tile, tileLabel(tile, state.moreLabel), state.badges[tile], onClick, Modifier.weight(1f))
                }
                // An odd last row keeps its tile at column width.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** One tile: icon over label, with the [badge] (a count) in a red circle at its top corner. */
@Composable
private fun Tile(tile: TileId, label: String, badge: String?, onClick: () -> Unit, modifier: Modifier) {
    val t = AldebexTheme.tokens
    val c = t.colors
    val shape = RoundedCornerShape(24.dp)
    // The outer Box is not clipped, so the badge, a sibling of the clipped column, can sit over
    // the column's top-end corner.
    Box(modifier) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = maxOf(t.minTarget, 120.dp))
                .clip(shape)
                .background(c.surface)
                .border(maxOf(c.borderWidth, 1.5.dp), if (c.isHighContrast) c.border else c.accent.copy(alpha = 0.4f), shape)
                .aldebexClickable(label, onClick = onClick)
                .semantics(mergeDescendants = true) {
                    // Example: the label "پیام" with the badge "3" reads as "پیام، 3", one
                    // announcement for the tile and its count.
                    contentDescription = if (badge != null) "$label، $badge" else label
                }
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(tileIcon(tile), null, Modifier.size(48.dp), tint = c.accent)
            WholeWordsText(label, t.type.title, c.text, textAlign = TextAlign.Center)
        }
        if (badge != null) {
            // Order matters here: the first padding keeps the circle 6 dp in from the corner,
            // sizeIn keeps a one-digit badge at least 32 dp round, and the inner padding sits
            // inside the red fill.
            Text(
                badge,
                color = c.onDanger,
                style = t.type.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    // The tile's description already says the count.
                    .clearAndSetSemantics {}
                    .padding(6.dp)
                    .sizeIn(minWidth = 32.dp, minHeight = 32.dp)
                    .clip(CircleShape)
                    .background(c.danger)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
            )
        }
    }
}
