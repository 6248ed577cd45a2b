package com.bratalor.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import java.time.LocalDate

// Request codes of the file pickers.
private const val NATIONAL = 1
private const val TEXAS = 2
private const val IMPORT_CSV = 3
private const val EXPORT_CSV = 4
private const val BACKUP = 5
private const val RESTORE = 6

private fun MainActivity.pick(code: Int) = startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), code)

private fun MainActivity.create(code: Int, type: String, name: String) = startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
    .addCategory(Intent.CATEGORY_OPENABLE).setType(type).putExtra(Intent.EXTRA_TITLE, name), code)

/** One choice out of a few, as (value, label) pairs. */
private fun MainActivity.choice(to: LinearLayout, current: String, vararg options: Pair<String, String>, set: (String) -> Unit) =
    RadioGroup(this).apply {
        orientation = RadioGroup.HORIZONTAL
        for ((v, label) in options) addView(RadioButton(this@choice).apply {
            text = label; setTextColor(Pal.TEXT); isChecked = v == current
            setOnClickListener { set(v) }
        })
        to.addView(this)
    }

/** A setting's number as typed back in: two decimals, always with a point. */
private fun fixed(v: Double) = String.format(java.util.Locale.US, "%.2f", v)

/** Every lead checked again, sharing one read of the suppressed numbers, then saved. */
fun MainActivity.recheckAll() {
    val sup = store.suppressed()
    store.leads().forEach { store.recheck(it, sup) }
    store.save()
}

fun MainActivity.settings() {
    val me = card(title = t("These fill in the script."))
    field(t("Your name"), store.myName, me).changed { store.myName = it }
    field(t("Company"), store.company, me).changed { store.company = it }
    field(t("SAN"), store.san, me).changed { store.san = it }
    text(t("Texas telephone solicitation registration"), me, 13f, Pal.SUB)
    choice(me, store.texasRegistration, "yes" to t("Yes"), "no" to t("No"), "unsure" to t("Unsure")) { store.texasRegistration = it }
    field(t("Registration number"), store.texasRegNumber, me).changed { store.texasRegNumber = it }

    val scripts = card()
    fun template(title: String, key: String, value: String, reset: String, set: (String) -> Unit) {
        text(t(title), scripts, 13f, Pal.SUB)
        field(t(title), value, scripts).apply { minLines = 3 }.changed(set)
        button(t(reset), scripts, Pal.SURFACE2) { store.prefs.edit().remove(key).apply(); show(section) }
    }
    template("Call script", "script", store.script, "Reset to the default script") { store.script = it }
    template("Missed-call text", "text_tpl", store.textTemplate, "Reset the text") { store.textTemplate = it }
    template("Spanish script", "script_es", store.scriptEs, "Reset to the default script") { store.scriptEs = it }
    template("Spanish text", "text_es", store.textEs, "Reset the text") { store.textEs = it }
    template("Confirmation text", "confirm_tpl", store.confirmText, "Reset the text") { store.confirmText = it }
    template("Spanish confirmation text", "confirm_es", store.confirmEs, "Reset the text") { store.confirmEs = it }

    choice(card(title = t("Language / Idioma")), store.lang, "en" to "English", "es" to "Español") {
        store.lang = it; Tr.setEs(it == "es"); show(section)
    }

    val tr = card(title = t("Tracerfy phone numbers"))
    store.apiKey.takeIf { it.isNotBlank() }?.let { text("•••• " + it.takeLast(4), tr, 14f) }
    val key = field(t("Your Tracerfy key"), "", tr)
    button(t("Save key"), tr) { store.apiKey = key.text.toString(); show(section) }
    switch(t("Look up phones automatically"), store.autoLookup, tr) { store.autoLookup = it }
    text(t("DAILY SPENDING CAP"), tr, 12f, Pal.SUB)
    field(t("DAILY SPENDING CAP"), fixed(store.dailyCap), tr, true).changed { it.toDoubleOrNull()?.let { v -> store.dailyCap = v } }
    text(t("Cost per lookup"), tr, 12f, Pal.SUB)
    field(t("Cost per lookup"), fixed(store.costPerHit), tr, true).changed { it.toDoubleOrNull()?.let { v -> store.costPerHit = v } }
    text(t("Spent today") + ": ${money(store.spentToday())} / ${money(store.dailyCap)}", tr, 13f, Pal.SUB)

    val comm = card(title = t("Commission rate"))
    field(t("Commission rate"), fixed(store.commissionPct), comm, true).changed { it.toDoubleOrNull()?.let { v -> store.commissionPct = v } }

    val dnc = card(title = t("Do not call"))
    switch(t("Require my National Registry download"), store.requireOwnRegistry, dnc) { store.requireOwnRegistry = it; recheckAll() }
    switch(t("Require the Texas No-Call list"), store.requireTexasList, dnc) { store.requireTexasList = it; recheckAll() }
    switch(t("Leave out lawsuit filers"), store.excludeLitigators, dnc) { store.excludeLitigators = it; recheckAll() }
    val needed = Markets.all.flatMap { it.areaCodes }
    for ((name, list, code) in listOf(Triple("National Registry", store.national, NATIONAL), Triple("Texas No-Call list", store.texas, TEXAS))) {
        text(t(name), dnc, 15f, bold = true)
        text(list.importedOn()?.let { t("Imported") + " $it · " + list.areas().joinToString(", ") } ?: t("Not imported"), dnc, 13f, Pal.SUB)
        (needed - list.areas().toSet()).takeIf { it.isNotEmpty() }?.let { text(t("Missing area codes") + ": " + it.joinToString(", "), dnc, 13f, Pal.ORANGE) }
        button(t("Import") + " · " + t(name), dnc, Pal.SURFACE2) { pick(code) }
    }

    val mine = card(title = t("Your do-not-call list"))
    for (n in store.suppressed().sorted()) row(mine).apply {
        addView(label(prettyPhone(n)), LinearLayout.LayoutParams(0, -2, 1f))
        button(t("Remove"), this, Pal.SURFACE2) { store.unsuppress(n); recheckAll(); show(section) }.layoutParams = LinearLayout.LayoutParams(-2, -2)
    }
    val add = field(t("Phone number"), "", mine)
    button(t("Add"), mine, Pal.SURFACE2) {
        val n = Engine.normalizePhone(add.text.toString())
        if (n == null) toast(t("That isn't a valid phone number.")) else { store.suppress(n); recheckAll(); show(section) }
    }

    val data = card(title = t("Data"))
    button(t("Import leads from a CSV"), data, Pal.SURFACE2) { pick(IMPORT_CSV) }
    button(t("Export all leads (CSV)"), data, Pal.SURFACE2) { create(EXPORT_CSV, "text/csv", "leads.csv") }
    button(t("Back up to a file"), data, Pal.SURFACE2) { create(BACKUP, "application/json", "bratalor-backup.json") }
    button(t("Restore from a backup"), data, Pal.SURFACE2) { pick(RESTORE) }
    button(t("Erase everything"), data, Pal.RED) {
        ask(t("Erase everything"), t("Leads, calls, jobs, lists and settings are deleted."), okText = t("Erase everything")) {
            store.eraseAll(); Tr.setEs(false); leadsChanged(); show(section)
        }
    }
}

/** The file a picker handed back: read or written, then the screen refreshed. */
fun MainActivity.fileResult(code: Int, result: Int, data: Intent?) {
    val uri: Uri = data?.data?.takeIf { result == Activity.RESULT_OK } ?: return
    val cr = contentResolver
    fun read() = cr.openInputStream(uri)!!.bufferedReader().use { it.readText() }
    fun write(s: String) = cr.openOutputStream(uri, "wt")!!.bufferedWriter().use { it.write(s) }
    when (code) {
        NATIONAL, TEXAS -> {
            val list = if (code == NATIONAL) store.national else store.texas
            background({ cr.openInputStream(uri)!!.bufferedReader().useLines { list.import(it) } }) { r ->
                r.onFailure { toast(it) }
                r.onSuccess { recheckAll(); leadsChanged(); show(section) }
            }
        }
        IMPORT_CSV -> runCatching {
            val today = LocalDate.now(); val seen = store.seenKeys().toMutableSet(); val sup = store.suppressed()
            var added = 0; var dupes = 0
            for (row in Csv.parse(read())) {
                val probe = Engine.leadFromRow(row, "", "CSV import", today) ?: continue
                val market = Engine.marketFor(probe.city, probe.zip) ?: continue
                val l = Engine.leadFromRow(row, market, "CSV import", today)!!
                if (!seen.add(l.key)) { dupes++; continue }
                l.listDate = today; store.recheck(l, sup); store.leads() += l; added++
            }
            store.save(); leadsChanged()
            toast(t("$added lead(s) imported · " + if (dupes == 0) "no duplicates" else "$dupes duplicates skipped"))
        }.onFailure { toast(it) }
        EXPORT_CSV -> runCatching { write(exportCsv()); toast(t("${store.leads().size} lead(s) exported")) }.onFailure { toast(it) }
        BACKUP -> runCatching { write(store.backup()); toast(t("Backup saved")) }.onFailure { toast(it) }
        RESTORE -> runCatching { store.restore(read()) }
            .onSuccess { n -> Tr.setEs(store.lang == "es"); leadsChanged(); toast(t("$n lead(s) restored")) }
            .onFailure { toast(it) }
    }
    show(section)
}

/** Every lead, a row each, with its phones as phone_1… so the file reads back in. */
private fun MainActivity.exportCsv(): String {
    val leads = store.leads()
    val phones = leads.maxOfOrNull { it.phones.size } ?: 0
    val head = listOf("id", "market", "owner_name", "address", "city", "state", "zip", "year_built", "mail_address",
        "property_type", "source", "verified_on", "list_date", "outcome", "calls", "home_value", "hail", "notes", "work") +
        (1..phones).map { "phone_$it" }
    return (listOf(head) + leads.map { l ->
        listOf(l.id, l.market, l.ownerName, l.address, l.city, l.state, l.zip, l.yearBuilt?.toString().orEmpty(), l.mailAddress,
            l.propertyType, l.source, l.verifiedOn.toString(), l.listDate?.toString().orEmpty(), l.outcome.name, "${l.calls}",
            l.value?.toString().orEmpty(), l.storm, l.notes, l.work) + (0 until phones).map { l.phones.getOrNull(it)?.number.orEmpty() }
    }).joinToString("\r\n", postfix = "\r\n") { r -> r.joinToString(",") { Csv.escape(it) } }
}
