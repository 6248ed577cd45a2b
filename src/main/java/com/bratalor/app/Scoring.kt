package com.bratalor.app

/**
 * How worth a call a lead is, and what its home likely needs.
 *
 * Score, 0 to 100: the home's age up to 40 (full at 30 years), hail on record 25, a phone cleared
 * to call 20 (5 for phones that aren't cleared), the owner living there 10, a recorded value 5.
 * Services, out of the trades on offer: Roofing from 15 years or after hail, Windows from 20 years,
 * Siding from 25, Gutters after hail; never empty, so a newer home without hail gets Roofing.
 */
object Scoring {
    fun score(l: Lead): Int {
        var s = (l.age() ?: 0).coerceIn(0, 30) * 40 / 30
        if (l.storm.isNotBlank()) s += 25
        s += when { l.check?.ok == true -> 20; l.phones.isNotEmpty() -> 5; else -> 0 }
        if (l.ownerOccupied == true) s += 10
        if (l.value != null) s += 5
        return s.coerceIn(0, 100)
    }

    fun services(l: Lead): List<String> {
        val age = l.age() ?: 0
        val hail = l.storm.isNotBlank()
        return buildList {
            if (age >= 15 || hail) add("Roofing")
            if (age >= 20) add("Windows")
            if (age >= 25) add("Siding")
            if (hail) add("Gutters")
        }.ifEmpty { listOf("Roofing") }
    }
}
