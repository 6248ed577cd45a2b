package com.bratalor.app

import android.widget.LinearLayout
import java.time.LocalDate

/** Get Leads: the day's counts per city, the button that builds the list, preferences, hail and the morning list. */
fun MainActivity.getLeads() {
    val counts = card(title = t("Markets and daily counts"))
    val total = { Markets.all.sumOf { store.allocation(it) } }
    lateinit var go: android.widget.Button
    for (m in Markets.all) row(counts).apply {
        addView(label(m.name), LinearLayout.LayoutParams(0, -2, 1f))
        addView(field(t("Leads"), "${store.allocation(m)}", null, number = true).apply {
            changed { store.setAllocation(m, it.toIntOrNull() ?: 0); go.text = t("GET ${total()} LEADS") }
        }, LinearLayout.LayoutParams(dp(90), -2))
    }
    val meter = Meter(this).also { body.addView(it, LinearLayout.LayoutParams(-1, dp(8)).apply { topMargin = dp(14) }) }
    val status = text(t("Pick a city, then tap the button."), color = Pal.SUB, size = 13f)
    val out = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    go = button(t("GET ${total()} LEADS")) {
        go.isEnabled = false; out.removeAllViews(); status.text = t("Starting…")
        background({ Generator(store, { s, f -> runOnUiThread { status.text = s; meter.set(f) } }).run() }) { r ->
            go.isEnabled = true
            r.onFailure { status.text = it.message }
            r.onSuccess { res -> status.text = "${res.total} " + t("homeowner leads found"); result(res, out); leadsChanged() }
        }
    }
    body.addView(out)

    val prefs = card(title = t("Lead preferences"))
    text(t("PROPERTY AGE"), prefs, 12f, Pal.SUB)
    row(prefs).apply {
        addView(field(t("Built from"), "${store.yearBuiltMin}", null, true).apply { changed { it.toIntOrNull()?.let { y -> store.yearBuiltMin = y } } }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(field(t("to"), "${store.yearBuiltMax}", null, true).apply { changed { it.toIntOrNull()?.let { y -> store.yearBuiltMax = y } } }, LinearLayout.LayoutParams(0, -2, 1f))
    }
    switch(t("Owner lives in the home"), store.ownerOccupiedOnly, prefs) { store.ownerOccupiedOnly = it }
    text(t("HOME VALUE"), prefs, 12f, Pal.SUB)
    row(prefs).apply {
        addView(field(t("Minimum"), "${store.minValue}", null, true).apply { changed { store.minValue = it.toIntOrNull() ?: 0 } }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(field(t("Maximum"), "${store.maxValue}", null, true).apply { changed { store.maxValue = it.toIntOrNull() ?: 0 } }, LinearLayout.LayoutParams(0, -2, 1f))
    }
    switch(t("Leave out homeowners already called"), store.excludeCalled, prefs) { store.excludeCalled = it }
    switch(t("Search hail ZIPs first"), store.stormFirst, prefs) { store.stormFirst = it }

    val hail = card(title = t("HAIL · LAST 30 DAYS"))
    val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; hail.addView(this); storms(this) }
    val hailStatus = text("", hail, 13f, Pal.SUB)
    lateinit var check: android.widget.Button
    check = button(t("Check hail reports now"), hail) {
        check.isEnabled = false
        background({ Storms(store) { s, _ -> runOnUiThread { hailStatus.text = s } }.run() }) { r ->
            check.isEnabled = true
            hailStatus.text = r.exceptionOrNull()?.message ?: ""
            list.removeAllViews(); storms(list)
        }
    }

    val morning = card(title = t("Morning list"))
    switch(t("Build my list every morning"), store.autoBuild, morning) { store.autoBuild = it; Reminders.reschedule(this, store) }
    field(t("Hour (0–23)"), "${store.autoHour}", morning, true).changed {
        it.toIntOrNull()?.let { h -> store.autoHour = h; Reminders.reschedule(this, store) }
    }
}

/** Generator's result, city by city, then its notes. */
private fun MainActivity.result(res: Generator.Result, out: LinearLayout) {
    if (res.stoppedReason.isNotBlank()) { text(t(res.stoppedReason), out, color = Pal.ORANGE); return }
    for (m in res.markets) {
        val c = card(out, "${m.market.name}: ${m.total}" + t("  of ${m.target}"))
        text(t("Reused") + " ${m.reused} · " + t("added") + " ${m.added} · " + t("checked") + " ${m.checked}", c, 13f)
        for ((why, n) in m.excluded) text("${t(why)}: $n", c, 13f, Pal.SUB)
        if (m.note.isNotBlank()) text(t(m.note), c, 13f, Pal.ORANGE)
        if (m.source.isNotBlank()) text(m.source, c, 12f, Pal.SUB)
    }
    for (note in listOf(res.stormNote, res.phoneNote)) if (note.isNotBlank()) text(t(note), out, 13f, Pal.ORANGE)
    button(t("OPEN MY LEADS"), out) { show("My Leads") }
}

/** The hail ZIPs on record and the day they were checked. */
fun MainActivity.storms(to: LinearLayout) {
    val storms = store.storms()
    for (s in storms) text("${s.zip} · ${Markets.byId(s.market)?.name ?: s.market} · ${s.label}", to, 14f)
    store.stormsChecked()?.let { text(t("Checked") + " $it", to, 12f, Pal.SUB) }
    if (storms.isNotEmpty()) text(t("These ZIPs are searched first, and leads there are marked with the hail date."), to, 12f, Pal.SUB)
}
