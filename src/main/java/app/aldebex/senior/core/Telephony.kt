package app.aldebex.senior.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.aldebex.engine.text.PersianDigits

/**
 * Places calls and drafts texts. Texting is drafted for the user to send, not sent on its own.
 * Calling can connect in a single tap once we hold the CALL_PHONE permission. Emergency numbers
 * are always left to the system dialer.
 */
object Telephony {
    /** Common Iranian and international emergency numbers, already reduced to plain digits. */
    val EMERGENCY_NUMBERS = setOf(
        "110", "112", "115", "125", "911", "999", "123", "1480",
    )

    /** Strips a number down to digits and '+': Persian digits fold to Latin ASCII. */
    fun normalize(number: String): String =
        PersianDigits.toLatin(number).filter { it.isDigit() || it == '+' }

    /** Emergency numbers are never placed by the app itself, so they always open the dialer. */
    fun isEmergency(number: String): Boolean = normalize(number) in EMERGENCY_NUMBERS

    /** Whether the CALL_PHONE permission has been granted, so calls can connect in one tap. */
    fun canCallDirectly(context: Context): Boolean =
        context.hasPermission(Manifest.permission.CALL_PHONE)

    /**
     * The right intent for calling: a direct ACTION_CALL only when we hold the permission and the
     * number is not an emergency number, otherwise a DIAL that lets the user confirm.
     */
    fun callIntent(context: Context, number: String): Intent {
        // Normalizing first lets a number typed with Persian digits, spaces or dashes still match
        // the emergency set.
        val clean = normalize(number)
        val uri = Uri.fromParts("tel", clean, null)
        // The emergency check comes first, so emergency numbers open the dialer even when
        // CALL_PHONE is granted.
        return if (isEmergency(clean) || !canCallDirectly(context)) {
            Intent(Intent.ACTION_DIAL, uri)
        } else {
            Intent(Intent.ACTION_CALL, uri)
        }
    }

    /**
     * Always opens the dialer for confirmation, whatever permission is held.
     */
    fun dialIntent(number: String): Intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", normalize(number), null))

    /**
     * All recipients go into one smsto address, joined with ';'. The body is only prefilled
     * through sms_body, and the user still sends it.
     */
    fun smsIntent(numbers: List<String>, body: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", numbers.joinToString(";") { normalize(it) }, null))
            .putExtra("sms_body", body)

    /** Starts [intent] in a new task; returns false if it could not be started. */
    fun start(context: Context, intent: Intent): Boolean =
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }.getOrDefault(false)
}
