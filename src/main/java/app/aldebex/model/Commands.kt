package app.aldebex.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What a family member asks the senior's phone to do; [ttlMs] is how long the ask stays open. */
@Serializable
enum class CommandType(val ttlMs: Long) {
    RING(5 * 60_000L),
    REQUEST_LOCATION(15 * 60_000L),
    REQUEST_PHOTO(30 * 60_000L),
}

@Serializable
enum class CommandState {
    PENDING,
    DELIVERED,
    AWAITING_SENIOR,
    COMPLETED,
    DECLINED,
    FAILED,
    EXPIRED,
    CANCELLED,
    ;

    /** A final command takes no further update. */
    val isFinal: Boolean
        get() = this == COMPLETED || this == DECLINED || this == FAILED || this == EXPIRED || this == CANCELLED
}

/** A family member's ask, as the server delivers it; [issuedBy] is the member's id. */
@Serializable
data class Command(
    val id: String,
    val seniorId: String,
    val type: CommandType,
    val state: CommandState,
    val issuedBy: String,
    val issuedByName: String,
    val issuedAt: Long,
    val expiresAt: Long,
)

/** What the phone sends back with a completed command. */
@Serializable
sealed class CommandResult {
    /** The phone rang for [rangForMs]; [foundAt] is when the senior stopped it, null if nobody did. */
    @Serializable
    @SerialName("ring")
    data class Ring(val foundAt: Long?, val rangForMs: Long) : CommandResult()

    @Serializable
    @SerialName("location")
    data class Location(val fix: LocationFix) : CommandResult()

    /** The photo the senior took, uploaded as media [mediaId]. */
    @Serializable
    @SerialName("photo")
    data class Photo(val mediaId: String) : CommandResult()
}

/** The phone's report on a command; [reason] explains a decline or failure. */
@Serializable
data class CommandUpdateRequest(
    val state: CommandState,
    val result: CommandResult? = null,
    val reason: String? = null,
)

/** A family member issues a command. */
@Serializable
data class CreateCommandRequest(val type: CommandType)
