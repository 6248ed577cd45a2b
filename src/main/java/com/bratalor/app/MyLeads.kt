package com.bratalor.app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/** Today's leads, each checked once this run (checks aren't stored with the leads). */
fun MainActivity.todays(): List<Lead> {
    val sup = store.suppressed()
    return store.today().onEach { if (it.check == null) store.recheck(it, sup) }
}

fun MainActivity.openLead(l: Lead) { leadId = l.id; show("My Leads") }

/** My Leads: today's list, best score first. */
fun MainActivity.myLeads() {
    val leads = todays().sortedByDescending { it.score }
    if (leads.isEmpty()) { text(t("Nothing matches."), color = Pal.SUB); button(t("GO TO GET LEADS")) { show("Get Leads") } }
    for (l in leads) {
        val c = card()
        val r = row(c)
        r.addView(ScoreBadge(this, l.score, 44f))
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0) }
        r.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        text(l.ownerName.ifBlank { t("Not verified") }, col, 16f, bold = true)
        text("${l.address}, ${l.city} ${l.zip}", col, 13f, Pal.SUB)
        eligibility(l, col)
        c.setOnClickListener { openLead(l) }
    }
}

private fun MainActivity.eligibility(l: Lead, to: LinearLayout) {
    if (l.check?.ok == true) text(t("✓  CALLING ELIGIBILITY CLEARED"), to, 12f, Pal.GREEN, true)
    else {
        text(t("!  CALLING ELIGIBILITY NOT VERIFIED"), to, 12f, Pal.ORANGE, true)
        l.check?.reason?.takeIf { it.isNotBlank() }?.let { text(t(it), to, 12f, Pal.SUB) }
    }
}

/** The lead card: what is known, the audit, and what can be done. */
fun MainActivity.leadCard(l: Lead) {
    button("‹ " + t("My Leads"), color = Pal.SURFACE2) { leadId = null; show("My Leads") }
    val head = row(card())
    head.addView(ScoreBadge(this, l.score, 56f))
    val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12), 0, 0, 0) }
    head.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
    text(l.ownerName, col, 20f, bold = true)
    text("${l.address}, ${l.city} ${l.zip}", col, 14f, Pal.SUB)
    eligibility(l, col)

    val facts = card()
    fun fact(k: String, v: String) { if (v.isNotBlank()) text(t(k) + ": " + v, facts, 14f) }
    fact("Year built", l.yearBuilt?.let { "$it (${l.age()})" } ?: "—")
    fact("Property type", t(l.propertyType))
    fact("Ownership", t(when (l.ownerOccupied) { true -> "Owner lives in the home"; false -> "Owner lives elsewhere"; null -> "Not recorded" }))
    fact("Home value", l.value?.let { money(it.toDouble()) } ?: "—")
    fact("Hail", l.storm)
    fact("Services", Scoring.services(l).joinToString(", ") { t(it) })
    fact("Status", t(l.outcome.label))
    fact("Next step", when {
        l.followStep > 0 -> t(FollowUp.stepLabel(l.followStep)) + " · " + whenText(l.followAt)
        l.outcome == Outcome.CALLBACK && l.callbackAt > 0 -> t("Callback") + " · " + whenText(l.callbackAt)
        l.outcome == Outcome.APPOINTMENT && l.appointment > 0 -> t("Appointment") + " · " + whenText(l.appointment)
        else -> ""
    })
    fact("Verification", "${l.source} · ${l.verifiedOn}")
    fact("Phone numbers", l.phones.joinToString("\n") { p ->
        listOf(prettyPhone(p.number), p.type, if (p.providerDnc == true) t("Do not call") else "",
            if (p.litigator == true) t("Litigator") else "").filter { it.isNotBlank() }.joinToString(" · ")
    }.ifBlank { t("No phone found") })
    fact("Calls", if (l.calls > 0) "${l.calls} · ${whenText(l.lastCall)}" else "0")
    fact("Mailing address (from county records)", l.mailFull)
    button(t("View details"), facts, Pal.SURFACE2) {
        ask(t("Phone check"), l.check?.steps?.joinToString("\n\n") {
            "${when (it.mark) { Mark.PASS -> "✓"; Mark.FAIL -> "✗"; Mark.INFO -> "i" }}  ${it.step.name}: ${t(it.text)}"
        })
    }

    val acts = card()
    val phone = l.check?.phone
    if (l.check?.ok == true && phone != null) {
        button(t("CALL") + "  " + prettyPhone(phone.number), acts, Pal.GREEN) {
            runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.number}"))) }
            outcome(l)
        }
        button(t("Text"), acts) {
            sms(phone.number, store.fillText(l))
            FollowUp.afterText(l, System.currentTimeMillis(), ZoneId.systemDefault())
            store.save(); leadsChanged(); openLead(l)
        }
    }
    button(t("Record outcome"), acts) { outcome(l) }
    button(t("SCRIPT"), acts, Pal.SURFACE2) { ask(t("Call script"), store.fillScript(l)) }
    if (l.phones.isEmpty()) button(t("FIND A PHONE"), acts, Pal.SURFACE2) { findPhone(l) }
    button(t("Find neighbors"), acts, Pal.SURFACE2) { neighbors(l) }
    button(t(if (l.saved) "★ Saved" else "Save lead"), acts, Pal.SURFACE2) { l.saved = !l.saved; store.save(); openLead(l) }
    Markets.byId(l.market)?.let { m ->
        button(t("View property") + " · " + m.cadName, acts, Pal.SURFACE2) {
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(m.cadUrl))) }
        }
    }
    switch(t("Speaks Spanish"), l.spanish, acts) { l.spanish = it; store.save() }
    // Kept in memory as typed; written with the next save or when the app is left.
    field(t("Notes"), l.notes, acts).changed { l.notes = it }
    field(t("Work to do"), l.work, acts).changed { l.work = it }
}

/** Opens the messaging app on a number with the text filled in. */
private fun MainActivity.sms(number: String, body: String) =
    runCatching { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number")).putExtra("sms_body", body)) }

/** Asks how the call went, then records it. */
fun MainActivity.outcome(l: Lead) {
    val all = Outcome.values().filter { it != Outcome.NONE }
    AlertDialog.Builder(this).setTitle(t("Record outcome"))
        .setItems(all.map { t(it.label) }.toTypedArray()) { _, i -> record(l, all[i]) }.show()
}

private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

fun MainActivity.record(l: Lead, o: Outcome) {
    fun commit(set: () -> Unit) {
        set()
        val now = System.currentTimeMillis()
        l.outcome = o; l.calls++; l.lastCall = now
        store.logCall(o)
        FollowUp.afterOutcome(l, o, now, ZoneId.systemDefault())
        if (o == Outcome.DO_NOT_CALL) (l.check?.phone ?: l.bestPhone)?.let { store.suppress(it.number) }
        store.recheck(l); store.save(); leadsChanged(); openLead(l)
    }
    /** A date and time typed as 2026-12-17 10:00; one that doesn't parse changes nothing. */
    fun askTime(title: String, then: (Long) -> Unit) {
        val f = field("yyyy-MM-dd HH:mm", LocalDate.now().plusDays(1).atTime(10, 0).format(stamp), null)
        ask(title, view = f) {
            runCatching { LocalDateTime.parse(f.text.toString().trim(), stamp).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
                .onSuccess(then).onFailure { toast(t("Enter a date and time like 2026-12-17 10:00")) }
        }
    }
    when (o) {
        Outcome.CALLBACK -> askTime(t("Set a callback")) { at -> commit { l.callbackAt = at } }
        Outcome.APPOINTMENT -> askTime(t("Appointment")) { at ->
            commit { l.appointment = at }
            val msg = store.fillConfirm(l, DateTimeFormatter.ofPattern("h:mm a").format(java.time.Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())))
            val to = l.check?.phone ?: l.bestPhone
            ask(t("Confirmation text"), msg, okText = t("Text")) {
                to?.let { sms(it.number, msg) }
            }
        }
        Outcome.SOLD -> {
            val f = field(t("Sale amount"), "", null, number = true)
            ask(t("Sold"), view = f) {
                val amount = f.text.toString().replace(Regex("[$,\\s]"), "").toDoubleOrNull()
                if (amount == null || amount <= 0) toast(t("Enter the sale amount"))
                else commit {
                    store.saveJobs(store.jobs() + Job(UUID.randomUUID().toString(), l.id, l.ownerName, l.address, amount,
                        amount * store.commissionPct / 100, LocalDate.now(), false, l.work))
                }
            }
        }
        else -> commit {}
    }
}

/** One lead's phones through Tracerfy, within the daily cap, as Generator does for the list. */
private fun MainActivity.findPhone(l: Lead) {
    val key = store.apiKey
    if (key.isBlank()) return toast(t("Add your Tracerfy key in Settings to get phone numbers."))
    if (!store.canSpend()) return toast(t("Stopped at your daily cap of ${money(store.dailyCap)}."))
    background({ PhoneLookup(key).lookup(l) }) { r ->
        r.onFailure { toast(it.message ?: t("Tracerfy didn't respond.")) }
        r.onSuccess { res ->
            l.lookedUp = true
            if (res.phones.isEmpty()) toast(t("No phone found"))
            else store.takePhones(l, res.phones)
            store.save(); openLead(l)
        }
    }
}

/** Homes on the same street in the same ZIP, from the market's county records; new ones are listed today. */
private fun MainActivity.neighbors(l: Lead) {
    val m = Markets.byId(l.market) ?: return
    val street = Regex("^\\d+\\s+").replace(l.address, "").uppercase()
    val yb = store.yearBuiltMin to store.yearBuiltMax
    background({
        var error: Exception? = null
        CountySource.forMarket(m.id).firstNotNullOfOrNull { src ->
            try { src.label to src.street(l.zip, street).rows } catch (e: Exception) { error = e; null }
        } ?: throw error ?: CountyException("No county records for ${m.name}")
    }) { r ->
        r.onFailure { toast(it) }
        r.onSuccess { (label, rows) ->
            val seen = store.seenKeys().toMutableSet(); val sup = store.suppressed()
            val added = rows.mapNotNull { Engine.leadFromCounty(it, m, label, yb.first, yb.second, LocalDate.now()).first }
                .filter { seen.add(it.key) }
                .onEach { it.listDate = LocalDate.now(); store.recheck(it, sup) }
            store.leads().addAll(added); store.save()
            toast(t("${added.size} lead(s) added"))
            openLead(l)
        }
    }
}
