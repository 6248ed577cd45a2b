/*
 * Parses hail-report CSV text into HailReport objects dated with the given date, dropping the
 * header row and rows without seven fields or numeric size and coordinates.
 */
package com.bratalor.app

import java.time.LocalDate

object Hail {
    /** CSV lines: Time,Size(=in*100),Location,County,State,Lat,Lon */
    fun parse(text: String, date: LocalDate): List<HailReport> = text.lineSequence().mapNotNull { line ->
        val f = line.split(',', limit = 8)
        if (f.size < 7 || f[0].trim().equals("Time", true)) return@mapNotNull null
        val size = f[1].trim().toDoubleOrNull() ?: return@mapNotNull null
        val lat = f[5].trim().toDoubleOrNull() ?: return@mapNotNull null
        val lon = f[6].trim().toDoubleOrNull() ?: return@mapNotNull null
        // The size column holds hundredths of an inch, so 175 becomes 1.75.
        HailReport(date, size / 100.0, f[2].trim(), f[3].trim(), f[4].trim(), lat, lon)
    }.toList()
}
