/*
 * Calls the county, phone and storm clients directly against the standIn server. Each test reads
 * the returned answers or the server's request log. hcad builds a CountySource on a parcel layer
 * whose ZIP field and URL can be swapped, which lets the tests reach the bad-field and
 * missing-service paths. The tests cover paging a ZIP to its end, a class filter that is probed
 * once, error mapping, street search regardless of case, finding a ZIP from a point, phone lookup
 * and its rejections, and the hail scan.
 */
package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.LocalDate

/** The first commit's service clients against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val server = standIn
    private val hcadUrl = "https://geohwp.houstontx.gov/arcgis/rest/services/03_BaseData_External/Parcels_Current/FeatureServer/4"
    private fun hcad(zipField: String = "ZIP_CODE", url: String = hcadUrl) =
        CountySource("hcad", "HCAD", url, "", zipField, "STATECLASS", mapOf("owner" to "OWNER", "oid" to "OBJECTID"), 5)

    @Test fun pagesToTheEndOfAZip() {
        val src = hcad()
        val ids = mutableListOf<Any?>()
        var offset = 0
        // Pages are fetched until more is false, and each offset advances by the rows just
        // received, so the ids come out in page order.
        do { val p = src.page("77008", offset); ids.addAll(p.rows.map { it["oid"] }); offset += p.rows.size } while (p.more)
        // The expected ids are read straight from the layer's CSV: the ZIP's rows whose class
        // starts with A1, sorted. The pages must therefore hold every such row exactly once, in id
        // order.
        val expected = Csv.parse(File("stubs/data/hcad.csv").readLines().drop(1).joinToString("\n"))
            .filter { it["zip_code"] == "77008" && it["stateclass"]!!.startsWith("A1") }.map { it["objectid"]!!.toLong() }
        assertEquals(expected.sorted(), ids.map { (it as Number).toLong() })
    }

    @Test fun classFilterIsProbedOnceThenLeftOff() {
        val src = CountySource.TRAVIS
        // probes counts the logged requests whose decoded query holds a LIKE on land_state_cd.
        // Pages in two different ZIPs must add exactly one such request.
        fun probes() = server.log.count { "land_state_cd LIKE" in java.net.URLDecoder.decode(it, "UTF-8") }
        val before = probes()
        assertTrue(src.page("78757", 0).rows.isNotEmpty())
        src.page("78745", 0)
        assertEquals(before + 1, probes())
    }

    @Test fun errorsBecomeCountyExceptions() {
        // A where clause on a field the layer lacks comes back as an error body with code 400, and
        // an unknown layer path comes back as HTTP 404. Both surface as CountyException, and the
        // second message names the source.
        val e = assertThrows(CountyException::class.java) { hcad(zipField = "ZIP").page("77008", 0) }
        assertEquals(400, e.code)
        val missing = assertThrows(CountyException::class.java) { hcad(url = "https://x.gov/arcgis/rest/services/None/0").page("77008", 0) }
        assertEquals("HCAD answered 404", missing.message)
    }

    @Test fun streetSearchTakesTheNameInAnyCase() {
        // ifEmpty { null } makes the test fail when the upper-case search finds nothing, so two
        // empty lists cannot pass as equal.
        assertEquals(CountySource.HCAD.street("77008", "WAVERLY ST").rows.map { it["oid"] }.ifEmpty { null },
            CountySource.HCAD.street("77008", "Waverly st").rows.map { it["oid"] })
    }

    @Test fun zipAtSkipsRecordsWithoutARealZip() {
        // The first parcel in that box is a vacant lot with no ZIP.
        assertEquals("77008", CountySource.HCAD.zipAt(29.799, -95.411))
    }

    @Test fun phoneLookupTakesTheOwnersNumbersOnce() {
        val r = PhoneLookup("demo-key").lookup(lead(address = "4311 Westward St", zip = "77096"))
        // Phones keep the order of the trace answer, and only the second one carries the
        // provider's DNC flag.
        assertEquals(listOf("2815550502", "2815550287"), r.phones.map { it.number })
        assertEquals(listOf(false, true), r.phones.map { it.providerDnc })
        assertEquals("Robert Jackson", r.owner)
        // An address missing from the trace data gives no phones rather than an error.
        assertTrue(PhoneLookup("demo-key").lookup(lead(address = "1 Nowhere Ln")).phones.isEmpty())
    }

    @Test fun phoneLookupRejectionsHaveTheirMessages() {
        val l = lead(address = "4311 Westward St", zip = "77096")
        assertEquals("Your Tracerfy key was rejected.", assertThrows(CountyException::class.java) { PhoneLookup("wrong").lookup(l) }.message)
        // This call spends the key's credit, so the next call is refused.
        PhoneLookup("low-credit-key").lookup(l)
        assertEquals("Not enough Tracerfy credits.", assertThrows(CountyException::class.java) { PhoneLookup("low-credit-key").lookup(l) }.message)
    }

    @Test fun stormsKeepTheLargestHailPerZip() {
        val store = Store(RuntimeEnvironment.getApplication())
        Storms(store) { _, _ -> }.run()
        // One run must leave a single size per ZIP, the largest one reported, along with its
        // market, a label that starts with the size, and today as stormsChecked. No 76 ZIP may be
        // kept.
        assertEquals(mapOf("77008" to 1.75, "77096" to 1.25, "75218" to 2.0, "78745" to 1.5),
            store.storms().associate { it.zip to it.inches })
        assertEquals("houston", store.storms().first { it.zip == "77008" }.market)
        assertTrue(store.storms().first { it.zip == "77008" }.label.startsWith("1.75 in hail"))
        assertEquals(LocalDate.now(), store.stormsChecked())
        assertFalse(store.storms().any { it.zip.startsWith("76") })
    }
}
