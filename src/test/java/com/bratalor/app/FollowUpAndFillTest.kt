package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class FollowUpAndFillTest {
    private val zone = ZoneId.of("America/Chicago")
    private fun at(day: Int, hour: Int) = LocalDateTime.of(2026, 3, day, hour, 0).atZone(zone).toInstant().toEpochMilli()

    @Test fun cadenceCallTextLastCallThenRetire() {
        val l = lead()
        FollowUp.afterOutcome(l, Outcome.INTERESTED, at(2, 18), zone)
        assertEquals(1, l.followStep); assertEquals(at(4, 10), l.followAt)
        // Not due yet: a call changes nothing.
        FollowUp.afterOutcome(l, Outcome.NO_ANSWER, at(3, 9), zone)
        assertEquals(1, l.followStep)
        assertFalse(FollowUp.due(l, at(4, 9))); assertTrue(FollowUp.due(l, at(4, 10)))
        FollowUp.afterOutcome(l, Outcome.NO_ANSWER, at(4, 11), zone)
        assertEquals(2, l.followStep); assertEquals(at(6, 10), l.followAt)
        FollowUp.afterText(l, at(6, 12), zone)
        assertEquals(3, l.followStep); assertEquals(at(9, 10), l.followAt)
        // A text only counts at the text step.
        FollowUp.afterText(l, at(9, 12), zone)
        assertEquals(3, l.followStep)
        FollowUp.afterOutcome(l, Outcome.VOICEMAIL, at(9, 12), zone)
        assertEquals(0, l.followStep); assertFalse(FollowUp.due(l, at(20, 0)))
    }

    @Test fun aTerminalOutcomeEndsTheCadence() {
        val l = lead().apply { followStep = 2; followAt = at(10, 10) }
        FollowUp.afterOutcome(l, Outcome.APPOINTMENT, at(3, 9), zone)
        assertEquals(0, l.followStep); assertEquals(0L, l.followAt)
    }

    @Test fun placeholdersFillFromLeadAndCaller() {
        val s = Store(RuntimeEnvironment.getApplication())
        val blank = lead(owner = "", year = null)
        assertTrue(s.fillText(blank).startsWith("Hi there, this is [your name] with [your company]. I just tried calling about a free inspection for your home on Oak St."))
        assertTrue("built around a while back, so it's about many years old" in s.fillScript(blank))
        s.myName = "Ana"; s.company = "TexRoof"
        val l = lead(year = 2000).apply { spanish = true }
        assertTrue(s.fillText(l).startsWith("Hola Maria, soy Ana de TexRoof."))
        assertTrue("alrededor de 2000" in s.fillScript(l))
        assertTrue("needing roofing, windows, siding." in s.fillScript(lead(year = 1990)))
        assertTrue(s.fillConfirm(l, "3:00 PM").contains("hoy a las 3:00 PM en 123 Oak St"))
    }
}
