/*
 * Keeps alarms in step with lead data. reschedule cancels the alarms whose codes it saved last
 * time, then sets one per due callback, follow-up step and appointment heads-up, plus an optional
 * morning build alarm, and saves the new codes in prefs. Each alarm broadcasts to ReminderReceiver
 * with a title and body. show turns these into a notification that opens the history screen.
 */
package com.bratalor.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/** One AlarmManager alarm per pending callback / follow-up / upcoming appointment,
 *  firing a high-importance notification at the scheduled time. */
object Reminders {

    /**
     * The data Uri carries the code, which makes each PendingIntent distinct. Extras play no part
     * in that match, so an intent with an empty title and body still finds a scheduled one for
     * cancelling.
     */
    private fun intent(c: Context, code: Int, title: String = "", body: String = ""): Intent =
        Intent(c, ReminderReceiver::class.java)
            .setData(Uri.parse("bratalor://reminder/$code"))
            .putExtra("title", title).putExtra("body", body)

    /** Cancel every reminder we previously scheduled, then schedule a fresh set
     *  from current lead data. */
    fun reschedule(c: Context, store: Store = Store(c)) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // Cancel the old set first — using the codes we remembered last time.
        for (code in store.prefs.getString("alarm_codes", "")!!
            .split(",").mapNotNull { it.toIntOrNull() }) {
            // FLAG_NO_CREATE returns null when no PendingIntent matches, so stale codes are
            // skipped.
            PendingIntent.getBroadcast(
                c, code, intent(c, code), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )?.let { pi -> am.cancel(pi); pi.cancel() }
        }
        val now = System.currentTimeMillis()
        val codes = mutableListOf<Int>()
        fun schedule(at: Long, key: String, title: String, body: String) {
            if (at <= now) return   // already past — nothing to schedule
            // Masking off the sign bit keeps the code non-negative. The key includes the due time,
            // so moving a callback gives a new code.
            val code = key.hashCode() and Int.MAX_VALUE
            val pi = PendingIntent.getBroadcast(
                c, code, intent(c, code, title, body),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            codes.add(code)
        }
        for (l in store.leads()) {
            val name = l.ownerName.ifBlank { l.address }
            val phone = l.check?.phone ?: l.bestPhone
            val phoneLabel = phone?.let { prettyPhone(it.number) }.orEmpty()

            if (l.outcome == Outcome.CALLBACK && l.callbackAt > 0) {
                schedule(l.callbackAt, "cb|${l.id}|${l.callbackAt}", "Callback due: $name",
                    listOf(phoneLabel, l.address).filter { it.isNotBlank() }.joinToString(" · "))
            }
            if (l.followStep > 0 && l.followAt > 0) {
                schedule(l.followAt, "fu|${l.id}|${l.followAt}", "${FollowUp.stepLabel(l.followStep)} due: $name",
                    listOf(phoneLabel, l.address).filter { it.isNotBlank() }.joinToString(" · "))
            }
            // For example, an appointment at 15:00 schedules 14:00. If it is already 14:30, that
            // time has passed and no heads-up is set.
            if (l.outcome == Outcome.APPOINTMENT && l.appointment > 0) {
                // 1-hour heads-up before the appointment itself.
                schedule(l.appointment - 60 * 60_000L, "ap|${l.id}|${l.appointment}",
                    "Appointment in 1 hour: $name", "${l.address}, ${l.city}")
            }
        }
        // The morning list: one alarm at the next autoHour:00 while autoBuild is on.
        if (store.autoBuild) {
            // For example, with autoHour 7 at 09:20, today's 07:00 has passed, so the next line
            // picks tomorrow's 07:00. withHour throws for an hour outside 0–23.
            val next = ZonedDateTime.now().withHour(store.autoHour).truncatedTo(ChronoUnit.HOURS)
            val at = (if (next.toInstant().toEpochMilli() <= now) next.plusDays(1) else next).toInstant().toEpochMilli()
            val code = "build|$at".hashCode() and Int.MAX_VALUE
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, PendingIntent.getBroadcast(c, code,
                intent(c, code).putExtra("build", true), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            codes.add(code)
        }
        // Only the codes scheduled in this run are saved, and they replace the list that was just
        // cancelled.
        store.prefs.edit().putString("alarm_codes", codes.joinToString(",")).apply()
    }

    fun show(c: Context, title: String, body: String) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists is allowed, so this runs on every call.
        nm.createNotificationChannel(
            NotificationChannel("callbacks", "Callbacks and appointments", NotificationManager.IMPORTANCE_HIGH)
        )
        val open = PendingIntent.getActivity(
            c, 0, Intent(c, MainActivity::class.java).putExtra("open", "history")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = Notification.Builder(c, "callbacks")
            .setSmallIcon(R.drawable.ic_mark)
            .setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).build()
        // The id is the title's hash, so a notification with the same title replaces the older
        // one. Any exception from notify is discarded.
        runCatching { nm.notify(title.hashCode(), n) }
    }
}
