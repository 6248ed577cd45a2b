package com.bratalor.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

/** Home-screen widget: today's lead count, the next callback or follow-up, today's appointments. */
class LeadsWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) = update(c, Store(c))

    companion object {
        fun update(c: Context, store: Store) {
            val m = AppWidgetManager.getInstance(c) ?: return
            val ids = m.getAppWidgetIds(ComponentName(c, LeadsWidget::class.java))
            if (ids.isEmpty()) return
            val leads = store.leads()
            val next = leads.flatMap { l ->
                listOfNotNull(if (l.outcome == Outcome.CALLBACK && l.callbackAt > 0) l.callbackAt to l else null,
                    if (l.followStep > 0 && l.followAt > 0) l.followAt to l else null)
            }.minByOrNull { it.first }
            val appts = store.appointmentsToday().size
            m.updateAppWidget(ids, RemoteViews(c.packageName, R.layout.widget).apply {
                setTextViewText(R.id.w_label, Tr.t("Today"))
                setTextViewText(R.id.w_count, "${store.today().size}")
                setTextViewText(R.id.w_next, next?.let { (at, l) -> "${whenText(at)} · ${l.ownerName.ifBlank { l.address }}" } ?: "")
                setTextViewText(R.id.w_appts, "${Tr.t("Appointments")}: $appts")
                setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(c, 1, Intent(c, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            })
        }
    }
}
