package com.bratalor.app

import java.time.LocalDate

/**
 * "Find leads" button. Works on a count-per-city basis:
 *  1. Hail reports first (if on and not done today).
 *  2. Reuse unlisted leads that already match this city, then go back to the
 *     county record services for the rest of that city's daily number.
 *  3. Then find any still-missing phone numbers via Tracerfy.
 *
 * Each city keeps its own search position (zip cycle + per-zip page) so it never
 * re-walks zips it already covered.
 */
class Generator(
    private val store: Store,
    private val progress: (String, Float) -> Unit,
    // When supplied, these markets and counts override the numbers in Settings.
    // Null = use Settings.
    private val targets: List<Pair<Market, Int>>? = null,
) {
    class MarketResult(
        val market: Market,
        val target: Int,
        var reused: Int = 0,
        var found: Int = 0,
        var added: Int = 0,
        var checked: Int = 0,
        val excluded: MutableMap<String, Int> = linkedMapOf(),
        var note: String = "",
        var source: String = "",
    ) { val total get() = reused + added }

    class Result(val markets: List<MarketResult>, val stoppedReason: String = "") {
        var hits = 0; var lookups = 0; var phoneNote = ""
        var stormNote = ""   // why today's storm check couldn't run, if it didn't
        val total get() = markets.sumOf { it.total }
        val target get() = markets.sumOf { it.target }
    }

    // Caps the county requests made per tap. Each city keeps its own saved search
    // position, so every tap makes forward progress rather than re-walking the same ZIP.
    private val maxRequests = 30

    fun run(): Result {
        val today = LocalDate.now()
        val sup = store.suppressed()
        val seen = store.seenKeys().toMutableSet()

        // Use the supplied markets + counts if given; otherwise the daily markets
        // the user set in Settings.
        val plan = (targets ?: Store.marketsWithTargets(store))
            .map { MarketResult(it.first, it.second) }.toMutableList()
        if (plan.all { it.target == 0 }) {
            return Result(plan, "Set at least one city above 0 leads in Settings.")
        }
        var stormNote = ""

        // 1) Hail report, once a day, before the county work so storm ZIPs can be
        //    searched first. A storm-service failure doesn't stop the rest of the run.
        if (store.stormFirst && store.stormsChecked() != today) {
            val err = runCatching { Storms(store, progress).run() }.exceptionOrNull()
            if (err != null) stormNote = "Couldn't check hail reports today (${err.message})."
        }
        // Built after the storm check so today's new reports label hunted leads.
        val stormLabel = store.storms().associateBy({ it.zip }, { it.label })

        // 2) per city: top up from history, then hunt
        for ((mi, m) in plan.withIndex()) {
            val market = m.market
            // Each city gets an equal slice of the progress bar. Example: city 2 of 4 covers 0.25
            // to 0.5.
            val base = mi.toFloat() / plan.size
            val share = 1f / plan.size

            // Leads already listed today count toward the target, so a second tap only fills the
            // gap. If the target was lowered below that count, remaining is clamped to 0 and the
            // city is skipped.
            m.reused = store.leads().count { it.market == market.id && it.listDate == today }
            var remaining = (m.target - m.reused).coerceAtLeast(0)

            // (a) bring back unlisted matches already in this city's stash
            if (remaining > 0) {
                // Never-listed uncalled leads, plus no-answer/voicemail leads whose
                // last call was over 20 hours ago (unless called leads are excluded).
                val twentyHoursAgo = System.currentTimeMillis() - 20L * 60 * 60 * 1000
                val pool = store.leads()
                    .filter { it.market == market.id && it.listDate != today &&
                        (it.listDate == null && it.outcome == Outcome.NONE ||
                         (!store.excludeCalled &&
                          (it.outcome == Outcome.NO_ANSWER || it.outcome == Outcome.VOICEMAIL) &&
                          it.lastCall < twentyHoursAgo)) }
                pool.forEach { store.recheck(it, sup) }
                pool.sortedByDescending { it.score }.take(remaining).forEach {
                    it.listDate = today; m.reused++; remaining--
                }
                // A full top-up from the stash skips the county hunt. The save keeps the new list
                // dates.
                if (remaining == 0) { store.save(); continue }
            } else continue

            // (b) hunt county records for this city's shortfall
            val need = remaining * 2      // hunt twice the shortfall, then list the best-scoring
            val hunted = mutableListOf<Lead>()
            var requests = 0
            var lastError = ""
            val counties = CountySource.forMarket(market.id)
            var ci = 0; var zi = 0
            // Storm-priority queue: this city's storm-hit ZIPs not yet worked.
            // Drained before the ordinary ZIP cycle.
            val priority = ArrayDeque<String>().apply {
                if (store.stormFirst)
                    addAll(store.storms()
                        .filter { it.market == market.id && it.zip !in store.stormDone() }
                        .map { it.zip })
            }
            // zi counts ZIPs finished in this run, so one tap walks each ZIP at most once.
            // Storm-priority ZIPs don't advance zi. A failing county advances ci and is not
            // retried this tap.
            while (hunted.size < need && requests < maxRequests &&
                ci < counties.size && zi < market.zips.size) {
                val source = counties[ci]
                // Read on every pass because setZipCursor moves it forward after each finished
                // ZIP.
                val cursor = store.zipCursor(market)
                val usingPriority = priority.isNotEmpty()
                val zip = if (usingPriority) priority.first() else market.zips[cursor]
                // The page offset is kept per county and ZIP, so each source resumes from its own
                // position.
                val offKey = "off_${source.id}_${zip}"
                val offset = store.prefs.getInt(offKey, 0)
                progress("${market.name}: searching ${source.label}, ZIP $zip…",
                    base + share * (hunted.size.toFloat() / need).coerceAtMost(0.95f))
                val live = try { source.page(zip, offset) } catch (e: Exception) {
                    lastError = e.message ?: e.toString()
                    // A failed request doesn't count toward maxRequests. The hunt moves on to the
                    // next county.
                    ci++; continue
                }
                requests++; m.source = source.label
                var k = 0
                for (parcel in live.rows) {
                    k++; m.checked++
                    val (lead, why) = Engine.leadFromCounty(
                        parcel, market, source.label,
                        store.yearBuiltMin, store.yearBuiltMax, today
                    )
                    if (lead == null) { m.excluded[why] = (m.excluded[why] ?: 0) + 1; continue }
                    // owner-occupied only
                    if (store.ownerOccupiedOnly && lead.ownerOccupied == false) {
                        m.excluded["Owner doesn't live there"] =
                            (m.excluded["Owner doesn't live there"] ?: 0) + 1; continue
                    }
                    // value range
                    val av = lead.value
                    if (store.minValue > 0 && (av == null || av < store.minValue)) {
                        m.excluded["Home value below your minimum"] =
                            (m.excluded["Home value below your minimum"] ?: 0) + 1; continue
                    }
                    if (store.maxValue > 0 && av != null && av > store.maxValue) {
                        m.excluded["Home value above your maximum"] =
                            (m.excluded["Home value above your maximum"] ?: 0) + 1; continue
                    }
                    // seen holds history keys plus every lead taken this run, so duplicates within
                    // the run are also dropped. Leads rejected by earlier filters are never added
                    // to seen.
                    if (!seen.add(lead.key)) {
                        m.excluded["Already in your history"] = (m.excluded["Already in your history"] ?: 0) + 1; continue
                    }
                    stormLabel[lead.zip]?.let { lead.storm = it }
                    store.recheck(lead, sup); hunted.add(lead)
                    // Stopping mid-page leaves rows unread. Example: offset 40, stop after 7 of 25
                    // rows, so the next offset saved is 47.
                    if (hunted.size >= need) break
                }
                m.found = hunted.size
                val truncated = k < live.rows.size
                // The ZIP only counts as finished when there are no more pages and every row on
                // this page was read.
                if (!live.more && !truncated) {
                    store.prefs.edit().putInt(offKey, 0).apply()
                    if (usingPriority) {
                        // this storm ZIP is fully worked — don't return to it.
                        priority.removeFirst()
                        store.markStormDone(zip)
                    } else { store.setZipCursor(market, cursor + 1); zi++ }
                } else {
                    // More rows remain: save the offset so the next hunt resumes here.
                    store.prefs.edit().putInt(offKey, offset + k).apply()
                }
                // A successful page clears the error, so the failure note appears only when the
                // last attempt failed and nothing was found.
                lastError = ""
            }

            if (hunted.isEmpty() && lastError.isNotBlank())
                m.note = "The county record services didn't respond ($lastError). Try again in a few minutes."
            else if (hunted.size < remaining && requests >= maxRequests)
                m.note = "Stopped after $requests county searches to keep things quick. Tap Find again for more."

            // At most remaining leads get today's date. The rest stay unlisted in history.
            for (h in hunted.sortedByDescending { it.score }.take(remaining)) {
                h.listDate = today; m.added++
            }
            store.leads().addAll(hunted); store.save()
        }

        val result = Result(plan); result.stormNote = stormNote

        // 3) phones for whatever's on the list, capped by the daily budget
        val key = store.apiKey
        if (key.isBlank()) {
            result.phoneNote = "Add your Tracerfy key in Settings to get phone numbers."
        } else if (store.autoLookup) {
            // Highest score first, so a cap or failure costs the weakest leads.
            val needPhone = store.today()
                .filter { it.phones.isEmpty() && !it.lookedUp && it.outcome == Outcome.NONE }
                .sortedByDescending { it.score }
            val api = PhoneLookup(key)
            for ((i, l) in needPhone.withIndex()) {
                if (!store.canSpend()) {
                    result.phoneNote = "Stopped at your daily cap of ${money(store.dailyCap)}."
                    break
                }
                progress("Finding phone numbers: ${i + 1} of ${needPhone.size}", i.toFloat() / needPhone.size)
                val res = try { api.lookup(l) } catch (e: Exception) {
                    result.phoneNote = e.message ?: "Tracerfy didn't respond."; break
                }
                result.lookups++
                l.lookedUp = true
                if (res.phones.isNotEmpty()) {
                    result.hits++; store.takePhones(l, res.phones, sup)
                }
                // Saves after every 10th lookup (i = 9, 19, …) so a break keeps earlier results.
                // The save after the loop covers the rest.
                if (i % 10 == 9) store.save()
            }
            store.save()
        }
        progress("Done", 1f)
        return result
    }
}
