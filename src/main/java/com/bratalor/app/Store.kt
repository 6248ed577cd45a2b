/*
 * Keeps the app's data on the device: leads as a JSON array in one file with an in-memory copy,
 * jobs and a call log in their own JSON files, and settings, suppressed numbers, storm results and
 * per-day counters in one SharedPreferences. Callers read leads(), change the returned list, then
 * call save() to write it back. writtenElsewhere() compares the file's modification time with the
 * one recorded at the last read or write, so writes by another Store can be noticed. recheck and
 * takePhones feed the stored settings, both Do Not Call lists and the suppressed set into
 * Eligibility and Scoring. backup() and restore() move leads, calls, jobs and preferences as one
 * JSON text without the encrypted API key.
 */
package com.bratalor.app

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists leads, jobs, the call log and every setting of the app.
 */
class Store(private val c: Context) {
    /**
     * Settings, counters, suppressed numbers and storm results all live in this one private
     * preferences file, and each getter falls back to its default while a key is absent.
     */
    val prefs: SharedPreferences = c.getSharedPreferences("bratalor", Context.MODE_PRIVATE)
    /**
     * Holds a JSON array of objects written by toJson; save() replaces it through a temporary
     * file.
     */
    private val leadsFile = File(c.filesDir, "leads.json")
    /**
     * Null until leads() first runs, and again after eraseAll(). Once set, leads() hands out this
     * same list object, so changes callers make to it are part of the next save().
     */
    private var cache: MutableList<Lead>? = null
    /** The time of leads.json as this store last read or wrote it. */
    private var savedAt = 0L
    /** True when another Store (the morning build) wrote the leads since this one last read or wrote them. */
    fun writtenElsewhere() = leadsFile.lastModified() != savedAt

    /** Loads the leads from file on first use and keeps them in memory afterwards. */
    fun leads(): MutableList<Lead> {
        // Later calls return the cached list and do not re-read the file, even if another Store
        // has written it since; writtenElsewhere() is how a caller can tell.
        cache?.let { return it }
        val list = mutableListOf<Lead>()
        // A missing file gives an empty list. Unparseable JSON is swallowed by runCatching,
        // keeping any leads parsed before the error, and fromJson drops single unreadable entries
        // rather than failing the whole load.
        if (leadsFile.exists()) runCatching {
            val a = JSONArray(leadsFile.readText())
            for (i in 0 until a.length()) fromJson(a.getJSONObject(i))?.let { list += it }
        }
        // Recording the time here makes writtenElsewhere() false right after a load; for a missing
        // file lastModified() is 0, which matches the initial savedAt.
        cache = list; savedAt = leadsFile.lastModified()
        return list
    }

    /**
     * Writes whatever leads() holds, loading the file first if nothing is cached, so a save before
     * any read rewrites the existing leads unchanged.
     */
    fun save() {
        val a = JSONArray()
        for (l in leads()) a.put(toJson(l))
        val tmp = File(c.filesDir, "leads.json.tmp")
        // The full JSON text is written to leads.json.tmp and then renamed over leads.json;
        // savedAt is taken after the rename so this Store's own write does not count as a write
        // from elsewhere.
        tmp.writeText(a.toString()); tmp.renameTo(leadsFile); savedAt = leadsFile.lastModified()
    }

    /**
     * Compares listDate with the current date in the device's default time zone; a lead with a
     * null listDate never matches.
     */
    fun today(): List<Lead> = leads().filter { it.listDate == LocalDate.now() }
    /** Leads with an appointment booked for today. */
    fun appointmentsToday(): List<Lead> =
        leads().filter { it.outcome == Outcome.APPOINTMENT && it.appointment > 0 && day(it.appointment) == LocalDate.now() }
    /**
     * Linear search; if ids repeat, the first lead in list order wins.
     */
    fun byId(id: String): Lead? = leads().firstOrNull { it.id == id }

    /** Keys of every stored lead. */
    fun seenKeys(): Set<String> = leads().map { it.key }.toSet()

    // ---- lead serialization ----

    private fun toJson(l: Lead): JSONObject = JSONObject()
        .put("id", l.id).put("market", l.market).put("owner", l.ownerName)
        .put("address", l.address).put("city", l.city).put("state", l.state).put("zip", l.zip)
        .put("yb", l.yearBuilt ?: JSONObject.NULL).put("mail", l.mailAddress).put("source", l.source)
        .put("verified", l.verifiedOn.toString()).put("ptype", l.propertyType)
        .put("list", l.listDate?.toString() ?: JSONObject.NULL)
        .put("outcome", l.outcome.name).put("calls", l.calls).put("last", l.lastCall)
        .put("notes", l.notes).put("appt", l.appointment).put("mailfull", l.mailFull)
        .put("saved", l.saved).put("looked", l.lookedUp).put("cb", l.callbackAt)
        .put("work", l.work).put("storm", l.storm)
        .put("val", l.value ?: JSONObject.NULL)
        .put("es", l.spanish).put("fs", l.followStep).put("fa", l.followAt)
        .put("phones", JSONArray().apply {
            // Each phone uses short keys. A null DNC or litigator flag is written as JSON null so
            // fromJson can tell unknown apart from false.
            for (p in l.phones) put(JSONObject().put("n", p.number).put("t", p.type)
                .put("d", p.providerDnc ?: JSONObject.NULL)
                .put("l", p.litigator ?: JSONObject.NULL)
                .put("r", p.rank))
        })

    /**
     * A missing required key (id, market, address, or a phone's n) or an unparseable date makes
     * runCatching return null, and leads() and restore() then skip just that entry.
     */
    private fun fromJson(o: JSONObject): Lead? = runCatching {
        val phones = mutableListOf<Phone>()
        // Leads stored without a phones array load with an empty phone list.
        val pa = o.optJSONArray("phones") ?: JSONArray()
        for (i in 0 until pa.length()) {
            val p = pa.getJSONObject(i)
            phones += Phone(
                number = p.getString("n"),
                type = p.optString("t"),
                providerDnc = if (p.isNull("d")) null else p.optBoolean("d"),
                litigator = if (p.isNull("l")) null else p.optBoolean("l"),
                rank = p.optInt("r"),
            )
        }
        // Optional fields fall back to defaults: state to TX, verifiedOn to today, numbers to 0,
        // booleans to false and strings to empty. yb, list and val stay null when missing or
        // stored as JSON null.
        Lead(
            id = o.getString("id"), market = o.getString("market"), ownerName = o.optString("owner"),
            address = o.getString("address"), city = o.optString("city"), state = o.optString("state", "TX"),
            zip = o.optString("zip"), yearBuilt = if (o.isNull("yb")) null else o.optInt("yb"),
            mailAddress = o.optString("mail"), source = o.optString("source"),
            verifiedOn = LocalDate.parse(o.optString("verified", LocalDate.now().toString())),
            propertyType = o.optString("ptype"),
            listDate = if (o.isNull("list")) null else LocalDate.parse(o.getString("list")),
            outcome = Outcome.of(o.optString("outcome")), calls = o.optInt("calls"),
            lastCall = o.optLong("last"), notes = o.optString("notes"), appointment = o.optLong("appt"),
            mailFull = o.optString("mailfull"), saved = o.optBoolean("saved"),
            lookedUp = o.optBoolean("looked"), callbackAt = o.optLong("cb"),
            work = o.optString("work"), storm = o.optString("storm"),
            value = if (o.isNull("val") || !o.has("val")) null else o.optInt("val"),
            spanish = o.optBoolean("es"), followStep = o.optInt("fs"), followAt = o.optLong("fa"),
            phones = phones,
        )
    }.getOrNull()

    // ── Do Not Call lists and suppressed numbers ──
    val national = DncList(File(c.filesDir, "dnc/national"))
    /**
     * Both lists keep their data under filesDir/dnc. recheck passes each one's contains and has
     * into Eligibility, and eraseAll clears them.
     */
    val texas = DncList(File(c.filesDir, "dnc/texas"))

    /**
     * Returns a fresh mutable copy, so changing the result does not touch the stored set; an
     * absent key gives an empty set.
     */
    fun suppressed(): MutableSet<String> = prefs.getStringSet("suppress", emptySet())!!.toMutableSet()
    /**
     * The set written is a new copy rather than the instance getStringSet returned. Adding a
     * number already present leaves the set the same.
     */
    fun suppress(number: String) { prefs.edit().putStringSet("suppress", suppressed().apply { add(number) }).apply() }
    /**
     * Removing a number that is not suppressed writes the set back unchanged.
     */
    fun unsuppress(number: String) { prefs.edit().putStringSet("suppress", suppressed().apply { remove(number) }).apply() }

    // ── caller details ──
    var san: String
        get() = prefs.getString("san", "") ?: ""
        set(v) = prefs.edit().putString("san", v).apply()

    /**
     * Reads as the text unsure until a value is set.
     */
    var texasRegistration: String
        get() = prefs.getString("tx_reg", "unsure") ?: ""
        set(v) = prefs.edit().putString("tx_reg", v).apply()

    var texasRegNumber: String
        get() = prefs.getString("tx_reg_no", "") ?: ""
        set(v) = prefs.edit().putString("tx_reg_no", v).apply()

    /**
     * Fills {company} in the templates; while blank, fill() puts a bracketed reminder in its
     * place.
     */
    var company: String
        get() = prefs.getString("company", "") ?: ""
        set(v) = prefs.edit().putString("company", v).apply()

    /** Both list checks follow their settings; the import date of each list and the
     *  litigator setting are passed through. */
    fun compliance() = ComplianceSettings(
        requireOwnRegistry = requireOwnRegistry,
        registryDate = national.importedOn(),
        requireTexasList = requireTexasList,
        texasDate = texas.importedOn(),
        excludeLitigators = excludeLitigators,
    )

    /** Re-runs the eligibility check against both lists and the suppressed numbers, then rescores. */
    fun recheck(l: Lead, sup: Set<String> = suppressed()) {
        // Each Do Not Call list is passed as two function references, contains and has, and the
        // suppressed set as a membership lambda. A caller checking many leads can pass one
        // suppressed() copy instead of re-reading preferences per lead.
        l.check = Eligibility.check(l, compliance(), national::contains, national::has,
            texas::contains, texas::has, { it in sup })
        // The score is recomputed on every recheck, after the new check has been stored on the
        // lead.
        l.score = Scoring.score(l)
    }

    /** Phones Tracerfy found: the lookup counted as a hit, the phones and their source taken, the lead checked again. */
    fun takePhones(l: Lead, phones: List<Phone>, sup: Set<String> = suppressed()) {
        // Today's hits counter is bumped first. spentToday() multiplies it by costPerHit, so every
        // call here counts toward the daily cap.
        bump("hits"); l.phones = phones
        // The note is appended at most once, because the provider name is looked for in the source
        // text first.
        if (!l.source.contains("Tracerfy")) l.source += " · phones from Tracerfy"
        recheck(l, sup)
    }

    // ── lookups and spending ──
    var autoLookup: Boolean
        get() = prefs.getBoolean("auto_lookup", true)
        set(v) = prefs.edit().putBoolean("auto_lookup", v).apply()

    /** Hard daily spend ceiling. */
    var dailyCap: Double
        get() = prefs.getFloat("cap", 10f).toString().toDouble()
        set(v) = prefs.edit().putFloat("cap", v.toFloat().coerceIn(0f, 500f)).apply()

    /** Estimated cost per lookup in dollars. */
    var costPerHit: Double
        get() = prefs.getFloat("cost_hit", 0.10f).toString().toDouble()
        set(v) = prefs.edit().putFloat("cost_hit", v.toFloat().coerceIn(0.01f, 5f)).apply()

    fun spentToday(): Double = stat("hits") * costPerHit
    /**
     * Allows one more lookup only if it still fits under the cap. The 1e-9 slack means a total
     * that rounding puts a hair above the cap, as with a 10.00 cap reached in 0.10 steps, still
     * counts as fitting.
     */
    fun canSpend(): Boolean = spentToday() + costPerHit <= dailyCap + 1e-9

    // ── scripts and texts ──
    var myName: String
        get() = prefs.getString("my_name", "") ?: ""
        set(v) = prefs.edit().putString("my_name", v).apply()

    /**
     * While no custom script is saved, the built-in English script is returned; its braced words
     * are placeholders that fill() replaces.
     */
    var script: String
        get() = prefs.getString("script", null)
            ?: "OPENER\nHi, is this {first}? This is {me} with {company}. I'm calling homeowners over on {street}.\n\nREASON\nYour home was built around {year}, so it's about {age} years old. That's when a lot of homes start needing {services}.\n\nOFFER\nWe're doing free inspections in {city} this week. No cost, no pressure. We just take a look and tell you what we see.\n\nCLOSE\nWould tomorrow morning or afternoon work better for a quick look?\n\nIF BUSY\nNo problem. When's a better time for me to call you back?\n\nIF NOT INTERESTED\nI understand. Can I ask, has the roof been looked at in the last few years?"
        set(v) = prefs.edit().putString("script", v).apply()

    /**
     * fillText picks this or textEs by the lead's spanish flag.
     */
    var textTemplate: String
        get() = prefs.getString("text_tpl", null)
            ?: "Hi {first}, this is {me} with {company}. I just tried calling about a free inspection for your home on {street}. When's a good time to talk?"
        set(v) = prefs.edit().putString("text_tpl", v).apply()

    /**
     * Uses the same placeholders as script except {services}, so the Spanish reason line keeps
     * fixed wording.
     */
    var scriptEs: String
        get() = prefs.getString("script_es", null)
            ?: "SALUDO\nHola, \u00bfhablo con {first}? Soy {me} de {company}. Estoy llamando a los due\u00f1os de casa en {street}.\n\nRAZ\u00d3N\nSu casa fue construida alrededor de {year}, as\u00ed que tiene unos {age} a\u00f1os. A esa edad muchas casas empiezan a necesitar trabajo en el techo, las ventanas o el siding.\n\nOFERTA\nEsta semana estamos haciendo inspecciones gratis en {city}. Sin costo y sin compromiso. Solo revisamos y le decimos lo que vemos.\n\nCIERRE\n\u00bfLe queda mejor ma\u00f1ana en la ma\u00f1ana o en la tarde para una revisi\u00f3n r\u00e1pida?\n\nSI EST\u00c1 OCUPADO\nNo hay problema. \u00bfA qu\u00e9 hora le puedo llamar de nuevo?\n\nSI NO LE INTERESA\nEntiendo. \u00bfLe puedo preguntar si han revisado el techo en los \u00faltimos a\u00f1os?"
        set(v) = prefs.edit().putString("script_es", v).apply()

    var textEs: String
        get() = prefs.getString("text_es", null)
            ?: "Hola {first}, soy {me} de {company}. Le llam\u00e9 por una inspecci\u00f3n gratis para su casa en {street}. \u00bfCu\u00e1ndo es un buen momento para hablar?"
        set(v) = prefs.edit().putString("text_es", v).apply()

    /**
     * Holds {time}, which fill() leaves alone and fillConfirm replaces afterwards with the given
     * time.
     */
    var confirmText: String
        get() = prefs.getString("confirm_tpl", null)
            ?: "Hi {first}, this is {me} with {company}. Just confirming your free inspection today at {time} at {address}. See you then!"
        set(v) = prefs.edit().putString("confirm_tpl", v).apply()

    var confirmEs: String
        get() = prefs.getString("confirm_es", null)
            ?: "Hola {first}, soy {me} de {company}. Le confirmo su inspecci\u00f3n gratis hoy a las {time} en {address}. \u00a1Nos vemos!"
        set(v) = prefs.edit().putString("confirm_es", v).apply()

    /**
     * Defaults to en. The templates are picked per lead by its spanish flag, not by this value.
     */
    var lang: String
        get() = prefs.getString("lang", "en") ?: ""
        set(v) = prefs.edit().putString("lang", v).apply()

    fun fillText(l: Lead): String = fill(if (l.spanish) textEs else textTemplate, l)
    fun fillScript(l: Lead): String = fill(if (l.spanish) scriptEs else script, l)
    fun fillConfirm(l: Lead, time: String): String =
        fill(if (l.spanish) confirmEs else confirmText, l).replace("{time}", time)

    /** Replaces the placeholders of a template with the lead's and the caller's details. */
    private fun fill(template: String, l: Lead): String {
        // age() is computed once; a null age becomes the word many.
        val age = l.age()
        // Replacements run in order over the whole text, and placeholders a template lacks are
        // simply skipped. {street} is the address with a leading house number and the spaces after
        // it removed, so 123 Oak St becomes Oak St; {services} is Scoring's list joined with
        // commas and lowercased.
        return template
            .replace("{first}", l.firstName.ifBlank { "there" })
            .replace("{owner}", l.ownerName)
            .replace("{me}", myName.ifBlank { "[your name]" })
            .replace("{company}", company.ifBlank { "[your company]" })
            .replace("{street}", Regex("^\\d+\\s+").replace(l.address, ""))
            .replace("{address}", l.address)
            .replace("{city}", l.city)
            .replace("{year}", l.yearBuilt?.toString() ?: "a while back")
            .replace("{age}", age?.toString() ?: "many")
            .replace("{services}", Scoring.services(l).joinToString(", ").lowercase(Locale.ROOT))
    }

    /** Writes leads, call history, jobs and every setting into one JSON text.
     *  The encrypted API key is left out. */
    fun backup(): String {
        // Each preference becomes an object holding a type tag t and the value v, so restore() can
        // call the matching typed put.
        val p = JSONObject()
        for ((k, v) in prefs.all) {
            // Leaving out the encrypted key keeps it out of the text; null values have no type and
            // are dropped.
            if (k == "api_key_enc" || v == null) continue
            val entry = JSONObject().put("t", when (v) {
                is Boolean -> "b"; is Int -> "i"; is Long -> "l"; is Float -> "f"
                is Set<*> -> "s"; else -> "str"
            })
            // String sets become JSON arrays of strings; every other value is put as it is.
            p.put(k, entry.put("v", if (v is Set<*>) JSONArray(v.map { it.toString() }) else v))
        }
        // Leads come from leads(), so in-memory changes not yet saved are included. Calls and jobs
        // are copied as raw JSON arrays, and a missing or unreadable file gives an empty array.
        return JSONObject()
            .put("app", "bratalor").put("v", 1).put("made", LocalDate.now().toString())
            .put("leads", JSONArray().apply { for (l in leads()) put(toJson(l)) })
            .put("calls", runCatching { JSONArray(logFile.readText()) }.getOrDefault(JSONArray()))
            .put("jobs", runCatching { JSONArray(jobsFile.readText()) }.getOrDefault(JSONArray()))
            .put("prefs", p).toString()
    }

    /** Restores leads, call history, jobs and every setting from a backup, except
     *  the API key. Returns the number of leads restored. */
    fun restore(text: String): Int {
        val o = JSONObject(text)
        // Text from another app fails here with an IllegalArgumentException, and text that does
        // not parse or lacks a leads array throws nearby, all before any preference or file is
        // changed.
        require(o.optString("app") == "bratalor") { "That isn't a Lead Hunter backup." }
        val arr = o.getJSONArray("leads")
        val list = mutableListOf<Lead>()
        // fromJson drops unreadable leads, so the count returned can be lower than the array
        // length.
        for (i in 0 until arr.length()) fromJson(arr.getJSONObject(i))?.let { list += it }
        // Numbers suppressed on this install are kept alongside the restored ones.
        val keepSup = suppressed()
        // Backup values are put over existing keys. Keys the backup lacks keep their current
        // values, because the editor is not cleared first.
        prefs.edit().apply {
            val p = o.optJSONObject("prefs") ?: JSONObject()
            for (k in p.keys()) {
                if (k != "api_key_enc") { // the API key is not restored
                    val entry = p.getJSONObject(k)
                    // Tags match those backup() writes; an unknown or missing tag stores the value
                    // as a string. Floats come back through getDouble because JSON has no float
                    // type.
                    when (entry.optString("t")) {
                        "b" -> putBoolean(k, entry.getBoolean("v"))
                        "i" -> putInt(k, entry.getInt("v"))
                        "l" -> putLong(k, entry.getLong("v"))
                        "f" -> putFloat(k, entry.getDouble("v").toFloat())
                        "s" -> {
                            val set = entry.getJSONArray("v")
                            putStringSet(k, (0 until set.length()).map { set.getString(it) }.toSet())
                        }
                        else -> putString(k, entry.optString("v"))
                    }
                }
            }
        }.apply()
        // Runs after the first apply, so suppressed() reads the restored set and its union with
        // keepSup is written back.
        prefs.edit().putStringSet("suppress", suppressed() + keepSup).apply()
        // The restored leads replace the cache, and save() writes them to leads.json and updates
        // savedAt.
        cache = list.toMutableList(); save()
        // A backup without calls or jobs leaves the current files as they are.
        o.optJSONArray("calls")?.let { logFile.writeText(it.toString()) }
        o.optJSONArray("jobs")?.let { jobsFile.writeText(it.toString()) }
        return list.size
    }

    // ── list building ──
    fun allocation(m: Market): Int = prefs.getInt("alloc_${m.id}", m.defaultCount)
    /**
     * Counts are clamped to 0..500; a market never set reads as its defaultCount.
     */
    fun setAllocation(m: Market, n: Int) = prefs.edit().putInt("alloc_${m.id}", n.coerceIn(0, 500)).apply()

    var excludeCalled: Boolean
        get() = prefs.getBoolean("exclude_called", true)
        set(v) = prefs.edit().putBoolean("exclude_called", v).apply()

    /**
     * The default moves with the calendar: ten years before the current year.
     */
    var yearBuiltMax: Int
        get() = prefs.getInt("yb_max", LocalDate.now().year - 10)
        set(v) = prefs.edit().putInt("yb_max", v).apply()

    var yearBuiltMin: Int
        get() = prefs.getInt("yb_min", 1960)
        set(v) = prefs.edit().putInt("yb_min", v).apply()

    var ownerOccupiedOnly: Boolean
        get() = prefs.getBoolean("owner_occ", true)
        set(v) = prefs.edit().putBoolean("owner_occ", v).apply()

    /**
     * With no saved cursor, the start is derived from the day of the year: day 40 with 7 zips
     * gives 120 % 7 = 1.
     */
    fun zipCursor(m: Market): Int = prefs.getInt("zip_${m.id}", LocalDate.now().dayOfYear * 3 % m.zips.size)
    /**
     * The double modulo wraps any int, negatives included, into 0 until zips.size: with 5 zips, -1
     * becomes ((-1 % 5) + 5) % 5 = 4, and 7 becomes 2.
     */
    fun setZipCursor(m: Market, i: Int) = prefs.edit()
        .putInt("zip_${m.id}", ((i % m.zips.size) + m.zips.size) % m.zips.size).apply()

    var requireOwnRegistry: Boolean
        get() = prefs.getBoolean("req_registry", true)
        set(v) = prefs.edit().putBoolean("req_registry", v).apply()

    var requireTexasList: Boolean
        get() = prefs.getBoolean("req_texas", true)
        set(v) = prefs.edit().putBoolean("req_texas", v).apply()

    var excludeLitigators: Boolean
        get() = prefs.getBoolean("excl_lit", true)
        set(v) = prefs.edit().putBoolean("excl_lit", v).apply()

    var autoBuild: Boolean
        get() = prefs.getBoolean("auto_build", false)
        set(v) = prefs.edit().putBoolean("auto_build", v).apply()

    /**
     * Percentage clamped to 0..100 on write, defaulting to 10.
     */
    var commissionPct: Double
        get() = prefs.getFloat("comm_pct", 10f).toDouble()
        set(v) = prefs.edit().putFloat("comm_pct", v.toFloat().coerceIn(0f, 100f)).apply()

    /**
     * A missing or unreadable file, or any job lacking id or a parseable on date, gives an empty
     * list rather than a partial one.
     */
    fun jobs(): MutableList<Job> = runCatching {
        val a = JSONArray(jobsFile.readText()); val out = mutableListOf<Job>()
        for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
            out += Job(o.getString("id"), o.optString("lead"), o.optString("owner"),
                o.optString("addr"), o.optDouble("amt"), o.optDouble("com"),
                LocalDate.parse(o.getString("on")), o.optBoolean("paid"), o.optString("work"))
        }
        out
    }.getOrDefault(mutableListOf())

    /**
     * Overwrites the whole file with the given list; callers read jobs(), change it and pass it
     * back.
     */
    fun saveJobs(list: List<Job>) {
        val a = JSONArray()
        for (j in list) a.put(JSONObject().put("id", j.id).put("lead", j.leadId)
            .put("owner", j.owner).put("addr", j.address).put("amt", j.amount)
            .put("com", j.commission).put("on", j.soldOn.toString())
            .put("paid", j.paid).put("work", j.work))
        jobsFile.writeText(a.toString())
    }

    /** Saves the storm zips found and the date they were checked. */
    fun setStorms(list: List<Storms.Found>, checked: LocalDate) {
        // Each entry uses the keys zip, m, label and in, the same keys storms() reads back.
        val a = JSONArray(); for (s in list)
            a.put(JSONObject().put("zip", s.zip).put("m", s.market).put("label", s.label).put("in", s.inches))
        // The storm list, check date and emptied done set are written in one edit.
        prefs.edit().putString("storms", a.toString())
            .putString("storms_checked", checked.toString())
            .putStringSet("storm_done", emptySet()).apply() // a new check starts with no zips done
    }

    /**
     * Malformed stored JSON, or an entry without zip or m, gives an empty list.
     */
    fun storms(): List<Storms.Found> = runCatching {
        val a = JSONArray(prefs.getString("storms", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it)
            Storms.Found(o.getString("zip"), o.getString("m"), o.optString("label"), o.optDouble("in")) }
    }.getOrDefault(emptyList())

    /**
     * Null when no check has been saved or the stored date does not parse.
     */
    fun stormsChecked(): LocalDate? = prefs.getString("storms_checked", null)
        ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    // Storm zips already marked done since the last check.
    fun stormDone(): Set<String> = prefs.getStringSet("storm_done", emptySet())!!
    /**
     * Builds a new set with the zip added instead of changing the one getStringSet returned;
     * marking a zip twice keeps one copy.
     */
    fun markStormDone(zip: String) = prefs.edit().putStringSet(
        "storm_done", stormDone() + zip).apply()

    var stormFirst: Boolean
        get() = prefs.getBoolean("storm_first", true)
        set(v) = prefs.edit().putBoolean("storm_first", v).apply()

    // ── call log — rolling 400 days, no numbers, just timestamp + outcome ──

    private val logFile = File(c.filesDir, "calls.json")

    /**
     * Each entry is a two-element array of epoch milliseconds and outcome name; a missing or
     * malformed file gives an empty log.
     */
    fun callLog(): List<CallLog> = runCatching {
        val a = JSONArray(logFile.readText())
        (0 until a.length()).map { a.getJSONArray(it).let { r -> CallLog(r.getLong(0), Outcome.of(r.getString(1))) } }
    }.getOrDefault(emptyList())

    fun logCall(o: Outcome) {
        // 400 days in milliseconds, multiplied in Long because 400L starts the expression.
        val cut = System.currentTimeMillis() - 400L * 24 * 60 * 60 * 1000
        // Old entries are pruned only when a new call is logged, so the file is trimmed on write,
        // not on read.
        val entries = (callLog().filter { it.at > cut } + CallLog(System.currentTimeMillis(), o))
        val a = JSONArray(); for (e in entries) a.put(JSONArray().put(e.at).put(e.outcome.name))
        // The whole log is rewritten on each call.
        logFile.writeText(a.toString())
    }

    /** Deletes leads, lists, calls, jobs, voice files and every setting. */
    fun eraseAll() {
        // Removes the voice directory with all its contents.
        logFile.delete(); jobsFile.delete(); File(c.filesDir, "voice").deleteRecursively()
        // Dropping the cache makes the next leads() reload from the deleted file, which gives an
        // empty list.
        leadsFile.delete(); cache = null; national.clear(); texas.clear()
        prefs.edit().clear().apply() // also drops the API key
    }

    // Stats are counted per day, keyed by date.
    private fun statKey(k: String, d: LocalDate = LocalDate.now()) = "stat_${d}_$k"
    /**
     * Keys join the ISO date and the counter name, so each day starts at 0 and earlier days'
     * counters stay in preferences.
     */
    fun stat(k: String, d: LocalDate = LocalDate.now()): Int = prefs.getInt(statKey(k, d), 0)
    /**
     * Reads and writes today's counter only.
     */
    fun bump(k: String, by: Int = 1) = prefs.edit().putInt(statKey(k), stat(k) + by).apply()

    // ── encrypted at rest ──
    var apiKey: String
        get() {
            // No stored key gives an empty string, as does any value for which Secret.decrypt
            // returns null.
            val b64 = prefs.getString("api_key_enc", null) ?: return ""
            return Secret.decrypt(b64) ?: ""
        }
        set(v) = prefs.edit().putString("api_key_enc",
            v.trim().takeIf { it.isNotBlank() }?.let { Secret.encrypt(it) }).apply()

    // ── value targeting ──

    private val jobsFile = File(c.filesDir, "jobs.json")

    /**
     * Both bounds default to 0; negative input is clamped to 0.
     */
    var minValue: Int
        get() = prefs.getInt("min_val", 0)
        set(v) = prefs.edit().putInt("min_val", v.coerceAtLeast(0)).apply()
    var maxValue: Int
        get() = prefs.getInt("max_val", 0)
        set(v) = prefs.edit().putInt("max_val", v.coerceAtLeast(0)).apply()

    /**
     * Hour of day clamped to 0..23, defaulting to 7.
     */
    var autoHour: Int
        get() = prefs.getInt("auto_hour", 7)
        set(v) = prefs.edit().putInt("auto_hour", v.coerceIn(0, 23)).apply()

    companion object {
        // Pairs each market in Markets.all with its allocation from the given store, in that
        // list's order.
        fun marketsWithTargets(s: Store): List<Pair<Market, Int>> =
            Markets.all.map { it to s.allocation(it) }
    }
}
