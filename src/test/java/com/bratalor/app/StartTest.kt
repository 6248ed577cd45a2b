/*
 * Checks how MainActivity starts: the five section labels exist and Settings can be reached, an
 * open extra set to history starts on Call History, and Secret round-trips a string through the
 * in-memory keystore provider.
 */
package com.bratalor.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.KeystoreStandIn

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun startsWithTheFiveSections() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // view throws when a label is missing, so the loop alone checks all five.
        for (s in listOf("Dashboard", "Get Leads", "My Leads", "Call History", "Settings")) a.view(s)
        a.click("Settings")
        assertEquals("Settings", a.section)
    }

    @Test fun openExtraShowsCallHistory() {
        val i = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("open", "history")
        assertEquals("Call History", Robolectric.buildActivity(MainActivity::class.java, i).setup().get().section)
    }

    @Test fun secretRoundTripsThroughTheKeystore() {
        KeystoreStandIn.register()
        val sealed = Secret.encrypt("tr-key-123")
        assertNotEquals("tr-key-123", sealed)
        // The decoded bytes are read as ISO_8859_1 so that each byte maps to one char. The plain
        // key must not appear among them.
        assertTrue("tr-key-123" !in String(java.util.Base64.getDecoder().decode(sealed), Charsets.ISO_8859_1))
        assertEquals("tr-key-123", Secret.decrypt(sealed))
        // Replacing the last four Base64 characters corrupts the sealed data, and decrypt must
        // then return null rather than throw.
        assertNull(Secret.decrypt(sealed.dropLast(4) + "AAAA"))
    }
}
