package app.aldebex.engine.blueprint

import app.aldebex.model.Blueprint
import app.aldebex.model.ConfirmLevel
import app.aldebex.model.Layout
import app.aldebex.model.ModuleId
import app.aldebex.model.Prefs
import app.aldebex.model.ThemeMode
import app.aldebex.model.TileId
import app.aldebex.model.VoiceReplies

/**
 * Composes the senior's [Blueprint] from their [AbilityProfile] and [Prefs], and holds the safety
 * floor every stored blueprint passes through.
 *
 * Each need leads to a choice: sight to the type scale, theme and layout; touch to larger targets
 * (the type scale also scales the touch target) and a longer SOS countdown; hearing to the voice
 * rate, volume, flashing alerts and text replies; memory and planning to fewer tiles, slower
 * speech, a second yes and more reminder repeats; reading to voice-first, auto-read and the reader
 * tile. A value the senior chose in [Prefs] wins over the engine's choice. Every choice a need
 * made is explained in [Blueprint.why].
 */
object BlueprintEngine {

    /** One choice of the engine: the [value], and the [reason] when a need led to it. */
    data class Choice<T>(val value: T, val reason: Blueprint.Reason? = null)

    private val MIN_SCALE = TypeScales.ALL.first()
    private val MAX_SCALE = TypeScales.ALL.last()
    private const val MIN_RATE = 0.7f
    private const val MAX_RATE = 1.3f
    private const val MIN_SOS_COUNTDOWN_S = 3
    private const val MAX_SOS_COUNTDOWN_S = 15

    /** The home tiles in the order a senior without particular needs gets them. */
    private val DEFAULT_TILES = Blueprint().tiles

    fun compose(profile: AbilityProfile, prefs: Prefs, now: Long = System.currentTimeMillis()): Blueprint {
        val scale = typeScaleFor(profile)
        val theme = themeFor(profile)
        val layout = layoutFor(profile)
        val voiceFirst = voiceFirstFor(profile)
        val autoRead = autoReadFor(profile)
        val rate = rateFor(profile)
        val boost = volumeBoostFor(profile)
        val confirm = confirmFor(profile)
        val repeat = reminderRepeatFor(profile)
        val countdown = sosCountdownFor(profile)
        val modules = prefs.modules ?: modulesFor(profile)
        // A reason is kept only where the engine's choice stands, not where a pref replaced it.
        val why = listOfNotNull(
            scale.reason.takeIf { prefs.textScale == null },
            theme.reason.takeIf { prefs.theme == null },
            layout.reason.takeIf { prefs.layout == null },
            voiceFirst.reason.takeIf { prefs.voiceFirst == null },
            autoRead.reason.takeIf { prefs.autoRead == null },
            rate.reason.takeIf { prefs.voiceRate == null },
            boost.reason,
            confirm.reason,
            repeat.reason,
            countdown.reason,
        )
        return Blueprint(
            createdAt = now,
            addressAs = prefs.addressAs,
            addressForm = prefs.addressForm,
            type = Blueprint.Type(prefs.textScale ?: scale.value),
            theme = prefs.theme ?: theme.value,
            layout = prefs.layout ?: layout.value,
            tiles = tilesFor(profile, modules),
            voice = Blueprint.Voice(
                voiceFirst = prefs.voiceFirst ?: voiceFirst.value,
                autoRead = prefs.autoRead ?: autoRead.value,
                volumeBoost = boost.value,
                rate = prefs.voiceRate ?: rate.value,
                // Someone who can't hear the phone but reads well gets replies on the screen.
                replies = if (profile.hearing == Need.HIGH && profile.literacy == Need.NONE) {
                    VoiceReplies.TEXT
                } else {
                    VoiceReplies.SPOKEN
                },
            ),
            modules = modules,
            confirm = confirm.value,
            reminders = Blueprint.Reminders(repeat = repeat.value),
            sos = Blueprint.Sos(countdown.value),
            feedback = Blueprint.Feedback(
                flashAlerts = profile.hearing >= Need.SOME,
                captions = profile.literacy != Need.HIGH,
            ),
            why = why,
        )
    }

    /**
     * What no composition, patch, rollback or pack may take away: text no smaller than the
     * smallest offered scale (and so touch targets no smaller than the base) and no larger than
     * the largest; speech neither too slow nor too fast to follow; the calls module and its tile
     * among the first on the home page, which is the way to the emergency contact; a reminder
     * that is followed up at least once; an SOS countdown long enough to cancel a slip and short
     * enough not to hold help back; and captions whenever replies are only shown.
     */
    fun enforceSafetyFloor(blueprint: Blueprint): Blueprint {
        val tiles = blueprint.tiles.distinct()
        // The last place of a full page can go to the "more" tile, so the call tile must stand
        // before it.
        val callReachable = tiles.indexOf(TileId.CALL) in 0 until blueprint.layout.capacity - 1
        return blueprint.copy(
            type = Blueprint.Type(blueprint.type.scale.coerceIn(MIN_SCALE, MAX_SCALE)),
            voice = blueprint.voice.copy(rate = blueprint.voice.rate.coerceIn(MIN_RATE, MAX_RATE)),
            modules = blueprint.modules + ModuleId.CALLS,
            tiles = if (callReachable) tiles else listOf(TileId.CALL) + (tiles - TileId.CALL),
            reminders = blueprint.reminders.copy(
                repeat = blueprint.reminders.repeat.coerceAtLeast(1),
                repeatIntervalMin = blueprint.reminders.repeatIntervalMin.coerceAtLeast(1),
            ),
            sos = Blueprint.Sos(blueprint.sos.cancelCountdownS.coerceIn(MIN_SOS_COUNTDOWN_S, MAX_SOS_COUNTDOWN_S)),
            feedback = blueprint.feedback.copy(
                captions = blueprint.feedback.captions || blueprint.voice.replies == VoiceReplies.TEXT,
            ),
        )
    }

    /**
     * Four large tiles when memory needs any help, or sight, touch or planning much help; six
     * otherwise.
     */
    fun layoutFor(profile: AbilityProfile): Choice<Layout> {
        val focus = profile.cognition >= Need.SOME || profile.planning == Need.HIGH ||
            profile.vision == Need.HIGH || profile.motor == Need.HIGH
        return if (focus) {
            Choice(Layout.FOCUS, Blueprint.Reason("چهار کاشی بزرگ", "با کاشی‌های کمتر و بزرگ‌تر، هر کار زودتر پیدا می‌شود."))
        } else {
            Choice(Layout.GRID)
        }
    }

    /**
     * Whether the voice explains each screen in full on arrival: for a senior who finds memory,
     * reading or phones new, or sees poorly. Without a profile the short guide is used.
     */
    fun fullVoiceGuide(profile: AbilityProfile?): Boolean = profile != null && (
        profile.cognition >= Need.SOME || profile.literacy >= Need.SOME ||
            profile.vision == Need.HIGH || profile.digital == DigitalExperience.NONE
        )

    /** Sight sets the text size, touch the target size (which follows it); the larger wins. */
    private fun typeScaleFor(p: AbilityProfile): Choice<Float> {
        val forSight = when (p.vision) {
            Need.NONE -> 1.0f
            Need.SOME -> 1.3f
            Need.HIGH -> 1.75f
        }
        val forTouch = when (p.motor) {
            Need.NONE -> 1.0f
            Need.SOME -> 1.15f
            Need.HIGH -> 1.3f
        }
        return when {
            forSight >= forTouch && forSight > 1.0f ->
                Choice(forSight, Blueprint.Reason("نوشته‌های درشت‌تر", "خواندن نوشته‌های ریز سخت است."))
            forTouch > 1.0f ->
                Choice(forTouch, Blueprint.Reason("دکمه‌های بزرگ‌تر", "زدن دکمه‌های کوچک سخت است."))
            else -> Choice(1.0f)
        }
    }

    private fun themeFor(p: AbilityProfile): Choice<ThemeMode> =
        if (p.vision == Need.HIGH) {
            Choice(ThemeMode.CONTRAST, Blueprint.Reason("رنگ‌های پرکنتراست", "نوشته روی زمینهٔ پرکنتراست بهتر دیده می‌شود."))
        } else {
            Choice(ThemeMode.WARM)
        }

    /**
     * Voice leads unless the phone can't be heard or the senior can't be understood, or they are
     * at home with phones and read well.
     */
    private fun voiceFirstFor(p: AbilityProfile): Choice<Boolean> = when {
        p.hearing == Need.HIGH ->
            Choice(false, Blueprint.Reason("اول صفحه، بعد صدا", "شنیدن صدای گوشی سخت است."))
        p.speech.clarity == Need.HIGH ->
            Choice(false, Blueprint.Reason("اول صفحه، بعد صدا", "ممکن است گوشی حرف‌ها را درست نفهمد."))
        p.literacy >= Need.SOME || p.vision == Need.HIGH || p.digital == DigitalExperience.NONE ->
            Choice(true, Blueprint.Reason("اول صدا", "گفتن و شنیدن از خواندن و زدن ساده‌تر است."))
        p.digital == DigitalExperience.CONFIDENT -> Choice(false)
        else -> Choice(true)
    }

    private fun autoReadFor(p: AbilityProfile): Choice<Boolean> =
        if ((p.literacy >= Need.SOME || p.vision == Need.HIGH) && p.hearing != Need.HIGH) {
            Choice(true, Blueprint.Reason("خواندن خودکار پیام‌ها", "پیام‌ها بی‌آنکه خوانده شوند، بلند گفته می‌شوند."))
        } else {
            Choice(false)
        }

    private fun rateFor(p: AbilityProfile): Choice<Float> {
        val need = maxOf(p.cognition, p.hearing)
        val reason = Blueprint.Reason("صدای آرام‌تر", "جمله‌ها آرام‌تر گفته می‌شوند تا راحت‌تر شنیده و فهمیده شوند.")
        return when (need) {
            Need.NONE -> Choice(Blueprint.Voice().rate)
            Need.SOME -> Choice(0.8f, reason)
            Need.HIGH -> Choice(0.75f, reason)
        }
    }

    private fun volumeBoostFor(p: AbilityProfile): Choice<Boolean> =
        if (p.hearing >= Need.SOME) {
            Choice(true, Blueprint.Reason("صدای بلندتر", "صدای گوشی و هشدارها بلندتر پخش می‌شوند تا شنیده شوند."))
        } else {
            Choice(false)
        }

    private fun confirmFor(p: AbilityProfile): Choice<ConfirmLevel> =
        if (p.cognition == Need.HIGH) {
            Choice(
                ConfirmLevel.DOUBLE,
                Blueprint.Reason("دو بار پرسیدن", "کارهای مهم دو بار پرسیده می‌شوند تا اشتباهی انجام نشوند."),
            )
        } else {
            Choice(ConfirmLevel.SINGLE)
        }

    private fun reminderRepeatFor(p: AbilityProfile): Choice<Int> {
        val reason = Blueprint.Reason("یادآوری‌های پیاپی", "یادآوری بی‌جواب چند بار دیگر تکرار می‌شود.")
        return when (maxOf(p.cognition, p.planning)) {
            Need.NONE -> Choice(Blueprint.Reminders().repeat)
            Need.SOME -> Choice(3, reason)
            Need.HIGH -> Choice(4, reason)
        }
    }

    private fun sosCountdownFor(p: AbilityProfile): Choice<Int> =
        if (p.motor >= Need.SOME) {
            Choice(8, Blueprint.Reason("فرصت بیشتر برای لغو کمک", "اگر دکمهٔ کمک اشتباهی زده شود، وقت بیشتری برای لغو هست."))
        } else {
            Choice(Blueprint.Sos().cancelCountdownS)
        }

    /** Every module, less medications for one who takes none and the mood check for one who doesn't live alone. */
    private fun modulesFor(p: AbilityProfile): Set<ModuleId> = ModuleId.entries.filterTo(mutableSetOf()) { m ->
        when (m) {
            ModuleId.MEDS -> p.lifestyle.takesMedication
            ModuleId.MOOD -> p.lifestyle.livesAlone
            else -> true
        }
    }

    /**
     * The call tile first, then what the senior leans on most (medications, the day's plan,
     * the reader), then the rest in the usual order; tiles of modules that are off are left out.
     */
    private fun tilesFor(p: AbilityProfile, modules: Set<ModuleId>): List<TileId> {
        val first = listOfNotNull(
            TileId.CALL,
            TileId.MEDS.takeIf { p.lifestyle.takesMedication },
            TileId.TODAY.takeIf { p.planning >= Need.SOME },
            TileId.READ.takeIf { p.literacy >= Need.SOME || p.vision == Need.HIGH },
        )
        return (first + DEFAULT_TILES).distinct().filter { tile -> moduleOf(tile)?.let { it in modules } ?: true }
    }

    /** The module a tile belongs to; the family tile belongs to none. */
    private fun moduleOf(tile: TileId): ModuleId? = when (tile) {
        TileId.CALL -> ModuleId.CALLS
        TileId.MESSAGE -> ModuleId.MESSAGES
        TileId.MEDS -> ModuleId.MEDS
        TileId.TODAY -> ModuleId.TODAY
        TileId.READ -> ModuleId.READER
        TileId.ALBUM -> ModuleId.ALBUM
        TileId.FAMILY, TileId.MORE -> null
    }
}
