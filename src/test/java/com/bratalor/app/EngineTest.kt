package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

class EngineTest {
    private val today = LocalDate.of(2026, 6, 15)
    private val houston = Markets.byId("houston")!!

    private fun why(vararg kv: Pair<String, Any?>): String {
        val row = mapOf("owner" to "MARIA LOPEZ", "address" to "123 OAK ST", "zip" to "77008", "class" to "A1",
            "year" to 1985, "mail1" to "123 OAK ST") + kv
        return Engine.leadFromCounty(row, houston, "test", 1960, 2016, today).second
    }

    @Test fun countyRejectionReasonsInOrder() {
        assertEquals("", why())
        assertEquals("No street address", why("address" to "OAK ST", "owner" to ""))
        assertEquals("No owner name", why("owner" to "", "class" to "F1"))
        assertEquals("Not a single-family home", why("class" to "F1", "owner" to "ACME LLC"))
        assertEquals("Property type not recorded", why("class" to null, "owner" to "ACME LLC"))
        assertEquals("Owned by a company or institution", why("owner" to "ACME LLC", "year" to null))
        assertEquals("Year built not recorded", why("year" to null))
        assertEquals("Outside the home-age range", why("year" to 1950))
    }

    @Test fun rowPhonesFollowSlotOrderAndDropRepeats() {
        val row = mapOf("Address" to "9 Elm St", "Phone" to "214-555-0300", "Landline 1" to "214 555 0400",
            "Mobile 2" to "(214) 555-0500", "Primary Phone" to "2145550600", "Mobile 1" to "+1 214 555 0300",
            "Mobile 1 DNC" to "yes")
        val l = Engine.leadFromRow(row, "dallas", "csv", today)!!
        assertEquals(listOf("2145550600", "2145550300", "2145550500", "2145550400"), l.phones.map { it.number })
        assertEquals(listOf("", "Mobile", "Mobile", "Landline"), l.phones.map { it.type })
        assertEquals(true, l.phones[1].providerDnc)
        assertNull(Engine.leadFromRow(mapOf("owner" to "X"), "dallas", "csv", today))
    }

    @Test fun normalizePhoneRejectsWhatCantBeDialled() {
        assertEquals("2145551234", Engine.normalizePhone("+1 (214) 555-1234"))
        for (bad in listOf("0145551234", "2141551234", "2115551234", "2145111234", "2145550123", "214555123", "22145551234", null))
            assertNull(bad, Engine.normalizePhone(bad))
    }
}
