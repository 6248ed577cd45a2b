package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class EligibilityTest {
    private val today = LocalDate.of(2026, 6, 15)
    private fun settings(registry: Boolean = true, regDate: LocalDate? = today, texas: Boolean = true,
                         txDate: LocalDate? = today, lit: Boolean = true) =
        ComplianceSettings(registry, regDate, texas, txDate, lit)

    private fun check(l: Lead, s: ComplianceSettings = settings(), national: Set<String> = emptySet(),
                      texas: Set<String> = emptySet(), areas: Set<String> = setOf("713"), sup: Set<String> = emptySet()) =
        Eligibility.check(l, s, { it in national }, { it in areas }, { it in texas }, { it in areas }, { it in sup }, today)

    @Test fun clearPhonePassesWithAuditTrail() {
        val c = check(lead("7135550100", "7135550199"), national = setOf("7135550100"))
        assertTrue(c.ok)
        assertEquals("7135550199", c.phone!!.number)
        assertEquals(listOf(Step.PROPERTY, Step.OWNER, Step.PHONE, Step.LINK, Step.DNC, Step.ELIGIBLE), c.steps.map { it.step })
    }

    @Test fun failReasonsInTheirOrder() {
        val p = Phone("7135550100", "", true, true, 0)
        val l = lead().apply { phones = listOf(p) }
        assertEquals("On your internal do-not-call list", check(l, sup = setOf(p.number)).reason)
        assertEquals("Tracerfy flags this number Do Not Call", check(l).reason)
        l.phones = listOf(Phone(p.number, "", null, true, 0))
        assertEquals("Tracerfy flags this owner as a lawsuit filer", check(l).reason)
        // Litigators pass when they aren't excluded.
        assertTrue(check(l, settings(lit = false)).ok)
        l.phones = listOf(Phone(p.number, "", null, null, 0))
        assertEquals("Not screened: import your National Registry download for area code 713", check(l, areas = emptySet()).reason)
        assertEquals("On the National Do Not Call Registry", check(l, national = setOf(p.number)).reason)
        assertEquals("On the Texas No-Call list", check(l, texas = setOf(p.number)).reason)
        assertEquals("No phone number", check(lead()).reason)
        assertFalse(check(lead("7135550100", address = "")).ok)
    }

    @Test fun registryIsFreshFor31Days() {
        val l = lead("7135550100")
        assertTrue(check(l, settings(regDate = today.minusDays(31))).ok)
        assertEquals("Your National Registry download is more than 31 days old", check(l, settings(regDate = today.minusDays(32))).reason)
        assertEquals("Your National Registry download is more than 31 days old", check(l, settings(regDate = null)).reason)
    }

    @Test fun texasListNeedsItsAreaOrAnImportDate() {
        val l = lead("7135550100")
        val noArea = settings(registry = false, txDate = null)
        assertEquals("Not screened: import the Texas No-Call list", check(l, noArea, areas = emptySet()).reason)
        // Once imported, an area with no Texas entries is simply not listed.
        assertTrue(check(l, settings(registry = false), areas = emptySet()).ok)
    }

    @Test fun doNotCallOutcomeStopsBeforeAnyPhone() {
        val l = lead("7135550100").apply { outcome = Outcome.DO_NOT_CALL }
        val c = check(l)
        assertFalse(c.ok)
        assertEquals("Asked not to be called", c.reason)
        assertTrue(c.steps.none { it.step == Step.PHONE })
    }
}
