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
        Reminders.show(c, i.getStringExtra("title").orEmpty(), i.getStringExtra("body").orEmpty())
    }
}
