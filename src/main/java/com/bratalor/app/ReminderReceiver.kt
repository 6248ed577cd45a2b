package com.bratalor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Fires when a scheduled callback/follow-up/appointment reminder comes due and shows it. */
class ReminderReceiver : BroadcastReceiver() {
    /**
     * Missing extras become empty strings, so a notification is still shown.
     */
    override fun onReceive(c: Context, i: Intent) {
        // The morning alarm builds the day's list in the background, then says so.
        if (i.getBooleanExtra("build", false)) {
            val done = goAsync()
            Thread {
                try {
                    val store = Store(c).also { Tr.setEs(it.lang == "es") }
                    val r = Generator(store, { _, _ -> }).run()
                    Reminders.show(c, Tr.t("Your list is ready").toString(), r.stoppedReason.ifBlank { Tr.t("${r.total} lead(s)").toString() })
                    Reminders.reschedule(c, store); LeadsWidget.update(c, store)
                } finally { done.finish() }
            }.start()
            return
        }
        Reminders.show(c, i.getStringExtra("title").orEmpty(), i.getStringExtra("body").orEmpty())
    }
}
