package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The senior's personal layout, type, voice and module settings, composed by the engine from the
 * ability profile and prefs. Each saved change becomes a new [version]; older versions stay in the
 * history for rollback.
 */
@Serializable
data class Blueprint(
    val version: Int = 0,
    /** When this version was stored, epoch ms. */
    val createdAt: Long = 0L,
    val author: BlueprintAuthor = BlueprintAuthor(BlueprintAuthorKind.ENGINE),
    /** The name the app calls the senior by; blank when none was given. */
    val addressAs: String = "",
    val addressForm: AddressForm = AddressForm.SHOMA,
    /** Seed of the senior's persona wave, from the name they gave. */
    val waveSeed: Int = 0,
    /** Accent colour as "#RRGGBB"; null takes the theme's own accent. */
    val accentColor: String? = null,
    val type: Type = Type(),
    val theme: ThemeMode = ThemeMode.WARM,
    val layout: Layout = Layout.GRID,
    /** The home tiles, in order. */
    val tiles: List<TileId> = listOf(
        TileId.CALL, TileId.MESSAGE, TileId.MEDS, TileId.TODAY, TileId.READ, TileId.ALBUM, TileId.FAMILY,
    ),
    val voice: Voice = Voice(),
    val modules: Set<ModuleId> = ModuleId.entries.toSet(),
    val confirm: ConfirmLevel = ConfirmLevel.SINGLE,
    val reminders: Reminders = Reminders(),
    val sos: Sos = Sos(),
    val feedback: Feedback = Feedback(),
    /** Why the engine chose what it chose, for the "why" screen. */
    val why: List<Reason> = emptyList(),
) {
    fun isModuleEnabled(module: ModuleId): Boolean = module in modules

    /** Text size: [scale] multiplies the base type scale. */
    @Serializable
    data class Type(val scale: Float = 1.0f)

    @Serializable
    data class Voice(
        /** Voice leads: the app speaks and listens first, the screen follows. */
        val voiceFirst: Boolean = true,
        /** Incoming text messages are read out without asking first. */
        val autoRead: Boolean = false,
        /** Louder speech and alert sounds. */
        val volumeBoost: Boolean = false,
        /** Speech rate, 1.0 = the engine's normal rate. */
        val rate: Float = 0.9f,
        val replies: VoiceReplies = VoiceReplies.SPOKEN,
    )

    /** Follow-ups of an unanswered reminder alert: [repeat] of them, [repeatIntervalMin] apart. */
    @Serializable
    data class Reminders(val repeat: Int = 2, val repeatIntervalMin: Int = 5)

    /** Seconds the SOS countdown leaves for cancelling before help is called. */
    @Serializable
    data class Sos(val cancelCountdownS: Int = 5)

    @Serializable
    data class Feedback(
        /** Alerts flash the screen as well as sounding. */
        val flashAlerts: Boolean = false,
        /** Spoken lines are also shown as captions. */
        val captions: Boolean = true,
    )

    /** One choice of the engine ([title]) and the reason for it ([because]). */
    @Serializable
    data class Reason(val title: String, val because: String)
}

/** Who made a Blueprint version: [kind], plus the member's [id] and [name] for family edits. */
@Serializable
data class BlueprintAuthor(
    val kind: BlueprintAuthorKind,
    val id: String? = null,
    val name: String? = null,
)

@Serializable
enum class BlueprintAuthorKind { SENIOR, FAMILY, ENGINE, ROLLBACK, SETUP_PACK, POLICY }

/** How the senior is addressed in Persian: the familiar "to" or the polite "shoma". */
@Serializable
enum class AddressForm { TO, SHOMA }

@Serializable
enum class ThemeMode { WARM, CONTRAST }

/** Home layouts; [capacity] is how many tiles the layout shows. */
@Serializable
enum class Layout(val capacity: Int) {
    FOCUS(4),
    GRID(6),
}

@Serializable
enum class TileId { CALL, MESSAGE, MEDS, TODAY, READ, ALBUM, FAMILY, MORE }

/** Features that can be switched on or off as a whole. */
@Serializable
enum class ModuleId { CALLS, MESSAGES, MEDS, TODAY, READER, ALBUM, MOOD, ASSISTANT }

/** How many yes answers a risky action needs. */
@Serializable
enum class ConfirmLevel { SINGLE, DOUBLE }

/** Whether the app's replies are spoken or only shown. */
@Serializable
enum class VoiceReplies { SPOKEN, TEXT }

/**
 * One edit of a Blueprint, as carried by [ConfigChange.BlueprintPatchChange].
 */
@Serializable
sealed class BlueprintOp {
    @Serializable
    @SerialName("set_type_scale")
    data class SetTypeScale(val scale: Float) : BlueprintOp()

    @Serializable
    @SerialName("set_theme")
    data class SetTheme(val theme: ThemeMode) : BlueprintOp()

    @Serializable
    @SerialName("set_layout")
    data class SetLayout(val layout: Layout) : BlueprintOp()

    @Serializable
    @SerialName("set_voice_rate")
    data class SetVoiceRate(val rate: Float) : BlueprintOp()

    @Serializable
    @SerialName("set_voice_first")
    data class SetVoiceFirst(val enabled: Boolean) : BlueprintOp()

    @Serializable
    @SerialName("set_auto_read")
    data class SetAutoRead(val enabled: Boolean) : BlueprintOp()

    @Serializable
    @SerialName("set_volume_boost")
    data class SetVolumeBoost(val enabled: Boolean) : BlueprintOp()

    @Serializable
    @SerialName("set_address")
    data class SetAddress(val addressAs: String, val addressForm: AddressForm) : BlueprintOp()
}
