/*
 * Posts and removes the notification for changes a family member sent for review. notify builds a
 * MainActivity intent carrying the proposal id, titles it with the creator's name and shows the
 * summary. cancel reuses id(), so removal matches what notify posted.
 */
package app.aldebex.senior.family

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.aldebex.senior.MainActivity
import app.aldebex.senior.R
import app.aldebex.senior.core.Channels
import app.aldebex.senior.core.NotificationIds

/**
 * Pop a heads-up when a family member sends changes for review.
 */
object ProposalNotifier {

    fun notify(context: Context, pending: PendingProposal) {
        val open = Intent(context, MainActivity::class.java)
            .setAction("app.aldebex.senior.OPEN_PROPOSAL")
            .putExtra("id", pending.proposal.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the notification id, so each proposal gets its own PendingIntent.
        val pi = PendingIntent.getActivity(
            context, id(pending.proposal.id), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The summary fills both the collapsed text and the expanded BigTextStyle. The
        // notification clears itself when tapped.
        val n = NotificationCompat.Builder(context, "family")
            .setSmallIcon(R.drawable.ic_stat_aldebex)
            .setContentTitle(
                context.getString(R.string.proposal_notif_title, pending.proposal.createdByName),
            )
            .setContentText(pending.summary)
            .setStyle(NotificationCompat.BigTextStyle().bigText(pending.summary))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
        Channels.post(context, id(pending.proposal.id), n)
    }

    /** Removes the notification for a proposal. */
    fun cancel(context: Context, proposalId: String) =
        Channels.cancel(context, id(proposalId))

    /**
     * The "prp:" prefix keeps proposal keys apart from "msg:" message keys.
     */
    fun id(proposalId: String): Int =
        NotificationIds.family("prp:$proposalId")
}
