package app.aldebex.senior.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import app.aldebex.senior.R

// Channel importance decides how a notification shows and whether it can wake the screen.
// The importance/sound/vibration are fixed at creation — changing them later means a new id.
object Channels {
    /** Everything else, at default importance. */
    const val GENERAL = "general"

    /** Alarms: high importance, alarm sound and vibration, bypasses Do Not Disturb. */
    const val ALARMS = "alarms"

    /** A quiet alarm channel: low importance, no sound, no vibration, no badge. */
    const val ALARMS_ON_SCREEN = "alarms_on_screen"

    /** Emergency SOS: high importance with vibration. */
    const val SOS = "sos"

    /** Ring: high importance, without a channel sound. */
    const val RING = "ring"

    /** Notes from family members: high importance. */
    const val FAMILY = "family"

    /** Location updates — low importance, no badge. */
    const val LOCATION = "location"

    /** Create every channel. Safe to call repeatedly (re-creating with the same id is a no-op). */
    fun create(context: Context) {
        // Without a NotificationManager no channel is created, and nothing reports it.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val ringAudio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Falls back to the notification sound when no default alarm sound is set; if both are
        // null the channel is created silent.
        val defaultRing = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channels = listOf(
            NotificationChannel(ALARMS, context.getString(R.string.channel_alarms), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.channel_alarms_desc)
                setSound(defaultRing, ringAudio)
                enableVibration(true)
                // Alternating off/on milliseconds: three 600 ms buzzes with 400 ms gaps, 2600 ms
                // in all.
                vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
            },
            NotificationChannel(ALARMS_ON_SCREEN, context.getString(R.string.channel_alarms_on_screen), NotificationManager.IMPORTANCE_LOW).apply {
                description = context.getString(R.string.channel_alarms_on_screen_desc)
                // An explicit null removes the default sound the channel would otherwise get.
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
            NotificationChannel(SOS, context.getString(R.string.channel_sos), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.channel_sos_desc)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
            NotificationChannel(RING, context.getString(R.string.channel_ring), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.channel_ring_desc)
                // As above, null here means the channel itself plays no sound.
                setSound(null, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
            NotificationChannel(FAMILY, context.getString(R.string.channel_family), NotificationManager.IMPORTANCE_HIGH).apply {
                description = context.getString(R.string.channel_family_desc)
            },
            NotificationChannel(LOCATION, context.getString(R.string.channel_location), NotificationManager.IMPORTANCE_LOW).apply {
                description = context.getString(R.string.channel_location_desc)
                setShowBadge(false)
            },
            NotificationChannel(GENERAL, context.getString(R.string.channel_general), NotificationManager.IMPORTANCE_DEFAULT),
        )
        // Existing channels keep their importance, sound and vibration; only name and description
        // are refreshed.
        nm.createNotificationChannels(channels)
    }

    /**
     * Whether we may post any notification right now: the runtime permission on API 33+ and
     * the app's notifications being enabled.
     */
    fun canPost(context: Context): Boolean {
        // Below API 33 there is no runtime permission, so only the app-level switch counts.
        val perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // This checks only the app-level switch; a channel the user turned off still passes.
        return perm && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Post [builder] iff [canPost]; failures are swallowed. [extraFlags] ORs onto the built
     *  flags (e.g. INSISTENT). */
    fun post(context: Context, id: Int, builder: NotificationCompat.Builder, extraFlags: Int = 0) {
        if (!canPost(context)) return
        // Permission can change between canPost and notify; any throw drops the notification
        // silently.
        runCatching {
            val n = builder.build()
            // Flags are ORed after build() so the builder's own flags stay; with extraFlags 0
            // nothing changes.
            n.flags = n.flags or extraFlags
            NotificationManagerCompat.from(context).notify(id, n)
        }
    }

    /**
     * Can we use a full-screen intent right now? Checked on API 34+ only; below that this is
     * always true.
     */
    fun canUseFullScreen(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 34) {
            // A missing NotificationManager counts as not allowed.
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        } else {
            true
        }

    fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
    }
}
