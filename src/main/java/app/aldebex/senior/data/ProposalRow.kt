package app.aldebex.senior.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Proposal row holding its JSON and local state. */
@Entity(tableName = "proposals")
data class ProposalRow(
    @PrimaryKey val id: String,
    val json: String,
    val localState: String,
    val receivedAt: Long,
    val decidedAt: Long? = null,
    val reason: String? = null,
    val summary: String? = null,
)
