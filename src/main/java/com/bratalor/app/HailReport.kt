/*
 * Holds one hail report and builds its display label.
 */
package com.bratalor.app

import java.time.LocalDate

class HailReport(private val date: LocalDate, val inches: Double, private val place: String,
                 val county: String, val state: String, val lat: Double, val lon: Double) {
    /**
     * Trailing zeros go, then the separator: 1.50 shows "1.5", 2.00 shows "2".
     */
    val label get() = "${"%.2f".format(inches).trimEnd('0').trimEnd('.', ',')} in hail" +
        " · ${monthDay(date)}"
}
