/*
 * Runs Generator on the Houston market against the standIn server and checks three paths. The
 * first run fills its count from leads already in the Store without sending any request. The
 * second resumes a county page offset saved in prefs. The third has its phone lookups halted by
 * the daily cap. The run helper gives Generator a no-op progress callback and one market-count
 * pair, and it reads the first market's result.
 */
package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class GeneratorTest {
    private val server = standIn
    private val store = Store(RuntimeEnvironment.getApplication()).apply { stormFirst = false }
    private val houston = Markets.byId("houston")!!
    private fun run(n: Int) = Generator(store, { _, _ -> }, listOf(houston to n)).run().markets[0]

    @Test fun aSecondTapFillsTheGapFromTheStashFirst() {
        val today = LocalDate.now()
        store.leads() += listOf(lead(address = "1 A St").apply { listDate = today }, lead(address = "2 B St", year = 1970),
            lead(address = "3 C St", year = 2010), lead(address = "5 E St", year = 1975),
            lead(address = "4 D St", year = 1965).apply { outcome = Outcome.NOT_INTERESTED })
        val requests = server.log.size
        val m = run(3)
        // The lead already dated today and the two oldest uncalled homes make up the three, so
        // reused is expected to count all three and added to be zero. The unchanged request log
        // proves that no county page was fetched.
        assertEquals(3, m.reused); assertEquals(0, m.added)
        assertEquals(requests, server.log.size)
        // The older, better-scored homes are taken; the called one stays out.
        assertEquals(setOf("1 A St", "2 B St", "5 E St"), store.today().map { it.address }.toSet())
        // A null listDate is how the test confirms that the called lead never joined today's list.
        assertNull(store.leads().first { it.address == "4 D St" }.listDate)
    }

    @Test fun theSavedZipOffsetIsResumed() {
        // The cursor points Houston at one ZIP, and the prefs key for that ZIP holds offset 7. The
        // single lookup must ask the layer with resultOffset=7 and then save an offset larger than
        // 7.
        store.setZipCursor(houston, houston.zips.indexOf("77008"))
        store.prefs.edit().putInt("off_hcad_77008", 7).apply()
        val m = run(1)
        assertEquals(1, m.added)
        assertTrue(server.log.last().contains("resultOffset=7&"))
        assertTrue(store.prefs.getInt("off_hcad_77008", 0) > 7)
    }

    @Test fun theDailyCapStopsLookups() {
        // A cap of 0.1 dollars lets one lookup through, so of the two stash leads offered only one
        // hit is expected, and phoneNote gives the cap message.
        store.apiKey = "demo-key"; store.dailyCap = 0.1
        store.leads() += listOf(lead(address = "4311 Westward St", zip = "77096"), lead(address = "6346 Waverly St", zip = "77008"))
        val r = Generator(store, { _, _ -> }, listOf(houston to 2)).run()
        assertEquals(1, r.hits)
        assertEquals("Stopped at your daily cap of $0.10.", r.phoneNote)
    }
}
