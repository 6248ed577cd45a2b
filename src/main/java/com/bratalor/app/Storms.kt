package com.bratalor.app

import java.io.IOException
import java.net.HttpURLConnection
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Hail check: the Storm Prediction Center's daily hail reports of the last 30 days, kept for
 * Texas reports in a market's county, each placed in a ZIP through the county's parcel records.
 */
class Storms(private val store: Store, private val progress: (String, Float) -> Unit) {
    class Found(val zip: String, val market: String, val label: String, val inches: Double)

    fun run(): List<Found> {
        val today = LocalDate.now()
        val byZip = linkedMapOf<String, Found>()
        for (d in 0 until 30) {
            val date = today.minusDays(d.toLong())
            progress("Checking hail reports: ${monthDay(date)}…", d / 30f)
            val text = fetch(date) ?: continue
            for (r in Hail.parse(text, date)) {
                if (!r.state.equals("TX", true)) continue
                val m = Markets.all.firstOrNull { it.county.equals(r.county, true) } ?: continue
                // Best effort: the first source that places the point wins.
                val zip = CountySource.forMarket(m.id).firstNotNullOfOrNull {
                    runCatching { it.zipAt(r.lat, r.lon) }.getOrNull()
                } ?: continue
                // One entry per ZIP, keeping its largest hail.
                if ((byZip[zip]?.inches ?: 0.0) < r.inches) byZip[zip] = Found(zip, m.id, r.label, r.inches)
            }
        }
        val list = byZip.values.toList()
        store.setStorms(list, today)
        return list
    }

    /** One day's CSV, or null when the service has no file for it (404). */
    private fun fetch(date: LocalDate): String? {
        val url = "https://www.spc.noaa.gov/climo/reports/${date.format(DateTimeFormatter.ofPattern("yyMMdd"))}_rpts_hail.csv"
        val c = serviceUrl(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15000; c.readTimeout = 30000
        try {
            val code = c.responseCode
            if (code == 404) return null
            if (code !in 200..299) throw CountyException("Hail reports answered $code", code)
            return c.inputStream.bufferedReader().readText()
        } catch (e: IOException) {
            throw CountyException("Hail reports unreachable: ${e.message}")
        } finally { c.disconnect() }
    }
}
