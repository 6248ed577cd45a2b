package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.time.LocalDate

class DncListAndCsvTest {
    @Test fun importsMergeDedupAndLookUpAcrossAreas() {
        val dir = Files.createTempDirectory("dnc").toFile()
        val list = DncList(dir)
        assertEquals(emptyMap<String, Int>(), list.import(sequenceOf("Number", "n/a"), LocalDate.of(2026, 1, 2)))
        assertNull(list.importedOn())
        assertEquals(mapOf("713" to 2), list.import(sequenceOf("713-555-0234", "(713) 555-0234"), LocalDate.of(2026, 1, 5)))
        list.import(sequenceOf("7135550300", "2145550400", "713 555 0234"), LocalDate.of(2026, 1, 9))
        assertEquals(listOf("214", "713"), list.areas())
        // Two unique numbers stay for 713 after three imports naming 0234 three times.
        assertEquals(8L, java.io.File(dir, "713.bin").length())
        assertTrue(list.contains("7135550234")); assertTrue(list.contains("7135550300")); assertTrue(list.contains("2145550400"))
        assertFalse(list.contains("2145550234")); assertFalse(list.contains("5125550234"))
        assertEquals(LocalDate.of(2026, 1, 9), list.importedOn())
    }

    @Test fun csvQuotingAndLineEnds() {
        val rows = Csv.parse("Owner Name,Note\r\n\"Lopez, Mia\",\"said \"\"hi\"\"\r\nthen left\"\r\n\r\nBo\r\n")
        assertEquals(listOf(mapOf("owner_name" to "Lopez, Mia", "note" to "said \"hi\"\r\nthen left"), mapOf("owner_name" to "Bo", "note" to null)), rows)
        assertEquals("\"a\"\"b,c\"", Csv.escape("a\"b,c"))
        assertEquals("plain", Csv.escape("plain"))
    }
}
