package com.bratalor.app

import android.widget.LinearLayout
import java.time.LocalDate
import java.time.ZoneId

private fun MainActivity.stat(to: LinearLayout, vararg figures: Pair<String, String>) {
    val r = row(to)
    for ((k, v) in figures) r.addView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(v, 22f, bold = true)); addView(label(t(k), 12f, Pal.SUB))
    }, LinearLayout.LayoutParams(0, -2, 1f))
}

/** Dashboard: today's leads, what is due, today's appointments, sales and hail. */
fun MainActivity.dashboard() {
    val today = todays()
    stat(card(title = t("TODAY'S LEADS")),
        "Cleared" to "${today.count { it.check?.ok == true }}",
        "Incomplete" to "${today.count { it.phones.isEmpty() }}",
        "Blocked" to "${today.count { it.phones.isNotEmpty() && it.check?.ok != true }}")

    val now = System.currentTimeMillis()
    val todo = card(title = t("To do"))
    val due = store.leads().mapNotNull { l ->
        when {
            FollowUp.due(l, now) -> Triple(l.followAt, l, FollowUp.stepLabel(l.followStep))
            l.outcome == Outcome.CALLBACK && l.callbackAt in 1..now -> Triple(l.callbackAt, l, "Callback")
            else -> null
        }
    }.sortedBy { it.first }
    if (due.isEmpty()) text(t("Nothing yet. Your days will show here."), todo, 13f, Pal.SUB)
    for ((at, l, what) in due) text("${t(what)} · ${l.ownerName.ifBlank { l.address }} · ${whenText(at)}", todo, 14f).setOnClickListener { openLead(l) }

    val appts = card(title = t("Today's appointments"))
    for (l in store.appointmentsToday().sortedBy { it.appointment })
        text("${whenText(l.appointment)} · ${l.ownerName} · ${l.address}", appts, 14f).setOnClickListener { openLead(l) }

    val jobs = store.jobs()
    val s = Sales(jobs, LocalDate.now())
    val sales = card(title = t("SALES"))
    stat(sales, "Week" to money(s.weekCommission), "Month" to money(s.monthCommission))
    stat(sales, "Month sales" to money(s.monthSales), "Unpaid" to money(s.unpaid))
    for (j in jobs.sortedByDescending { it.soldOn }) {
        text("${j.soldOn} · ${j.owner} · ${j.address} · ${money(j.amount)}" + if (j.work.isNotBlank()) " · ${j.work}" else "", sales, 13f, Pal.SUB)
        switch(t("Paid") + " · " + money(j.commission), j.paid, sales) { j.paid = it; store.saveJobs(jobs); show(section) }
    }

    storms(card(title = t("HAIL · LAST 30 DAYS")))
}

/** Call History: the last 30 days' figures, answers by hour and the newest calls. */
fun MainActivity.history() {
    val zone = ZoneId.systemDefault()
    val log = store.callLog()
    val n = Numbers.of(log, System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000, zone)
    val c = card(title = t("Your numbers · last 30 days"))
    stat(c, "Calls" to "${n.calls}", "Reached" to "${n.reached}", "Answer %" to "${n.answerRate}%")
    stat(c, "Booked" to "${n.appointments}", "Per 100 calls" to "%.1f".format(n.apptsPer100),
        "Calls today" to "${Numbers.of(log, LocalDate.now().atStartOfDay(zone).toInstant().toEpochMilli(), zone).calls}")

    val hours = card(title = t("WHEN PEOPLE ANSWER"))
    val best = n.byHour.maxWithOrNull(compareBy({ it.value.second.toFloat() / it.value.first }, { it.value.first }))?.key
    for ((h, v) in n.byHour) {
        text("${(h + 11) % 12 + 1} ${if (h < 12) "AM" else "PM"}  ·  ${v.second}/${v.first}", hours, 13f)
        hours.addView(Meter(this).apply { if (h == best) color = Pal.GREEN; set(v.second.toFloat() / v.first, false) },
            LinearLayout.LayoutParams(-1, dp(8)))
    }
    if (best != null) text(t("Best hour so far: the green one."), hours, 12f, Pal.SUB)

    val recent = card(title = t("Recent calls"))
    if (log.isEmpty()) text(t("Nothing yet. Your days will show here."), recent, 13f, Pal.SUB)
    for (e in log.sortedByDescending { it.at }.take(20)) text("${whenText(e.at)} · ${t(e.outcome.label)}", recent, 13f)
}
