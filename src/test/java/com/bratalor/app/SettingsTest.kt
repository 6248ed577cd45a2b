/*
 * Works the Settings section of MainActivity. open starts the activity on that section. file taps
 * a file button and checks the picker intent: create for a new file, open for one that holds text.
 * It then hands back a temp file from the cache dir and idles. The tests cover saving the key
 * encrypted, a registry import that blocks a listed lead, CSV import and export, backup with erase
 * and restore, and switching the labels to Spanish. store is a separate Store on the same app; it
 * seeds data before the activity starts and reads prefs afterwards.
 */
package com.bratalor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { click("Settings") }

    /** Taps a file button and hands the picker's answer back: a file holding text, or a new one. */
    private fun MainActivity.file(button: String, text: String? = null): File {
        val f = File.createTempFile("pick", ".txt", app.cacheDir).apply { if (text != null) writeText(text) }
        click(button)
        val asked = shadowOf(this).nextStartedActivityForResult
        assertEquals(if (text == null) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT, asked.intent.action)
        // Robolectric delivers the result straight to the activity, as if the picker had returned
        // RESULT_OK with the file's URI.
        shadowOf(this).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        idle()
        return f
    }

    @Test fun theKeyIsKeptEncrypted() {
        // Reading standIn starts the server and registers the keystore provider that the key's
        // encryption needs.
        standIn
        val a = open()
        a.field("Your Tracerfy key").setText("tr-secret-9876")
        a.click("Save key")
        assertEquals("tr-secret-9876", Store(app).apiKey)
        // No pref value may contain the key's text, and the screen may show only its last four
        // characters behind dots.
        assertFalse(store.prefs.all.values.any { "tr-secret" in it.toString() })
        assertTrue("•••• 9876" in a.texts())
    }

    @Test fun aRegistryImportBlocksAListedNumber() {
        // With the Texas list requirement off, the national registry alone decides the lead's
        // check.
        store.requireTexasList = false
        store.leads() += lead("7135550234").apply { listDate = LocalDate.now() }; store.save()
        val a = open()
        // The file holds a header and two numbers, one of them written with dashes. The dashed
        // number must still match the lead. The status line must show today's date followed by
        // 713.
        a.file("Import · National Registry", "Number\n713-555-0234\n7135550300\n")
        waitFor("the import") { a.texts().any { it.startsWith("Imported ") } }
        assertTrue("Imported ${LocalDate.now()} · 713" in a.texts())
        assertEquals("On the National Do Not Call Registry", a.store.leads().single().check!!.reason)
    }

    @Test fun csvImportSkipsRowsWithoutAddressAndDuplicates() {
        store.leads() += lead(address = "123 Oak St", zip = "77004"); store.save()
        val a = open()
        // Of the three rows, the second has no address. The third has the same house number,
        // street name and ZIP as the stored lead but spells out Street. The expected toast counts
        // one import and one duplicate, and the blank row counts as neither.
        a.file("Import leads from a CSV", "Owner Name,Address,City,Zip,Phone\r\n" +
            "Ana Reyes,9 Elm St,Dallas,75214,214-555-0300\r\nNo Address,,Austin,78704,\r\nDup,123 Oak Street,Houston,77004,\r\n")
        assertEquals("1 lead(s) imported · 1 duplicates skipped", ShadowToast.getTextOfLatestToast())
        val l = a.store.today().single()
        // The Dallas row is expected to land in the dallas market, with its dashed phone kept as
        // digits only.
        assertEquals("dallas", l.market); assertEquals("2145550300", l.phones.single().number)
    }

    @Test fun exportReadsBack() {
        // The owner name holds a comma and quotes, and the notes hold a line break, so export must
        // quote and escape the cells for Csv.parse to read them back unchanged.
        store.leads() += lead("7135550234", owner = "Lopez, \"Mia\"").apply { notes = "gate code\n1234" }; store.save()
        val rows = Csv.parse(open().file("Export all leads (CSV)").readText())
        assertEquals("1 lead(s) exported", ShadowToast.getTextOfLatestToast())
        assertEquals("Lopez, \"Mia\"", rows.single()["owner_name"])
        assertEquals("gate code\n1234", rows.single()["notes"])
        assertEquals("7135550234", rows.single()["phone_1"])
    }

    @Test fun backupEraseRestore() {
        store.leads() += lead(address = "1 A St"); store.save(); store.myName = "Ana"
        val a = open()
        // Backup writes a new file, so file expects a create-document intent.
        val backup = a.file("Back up to a file")
        assertEquals("Backup saved", ShadowToast.getTextOfLatestToast())
        a.click("Erase everything")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Confirming the dialog must leave the saved leads empty.
        assertTrue(Store(app).leads().isEmpty())
        // Restore must bring back both the lead and the myName setting.
        a.file("Restore from a backup", backup.readText())
        assertEquals("1 lead(s) restored", ShadowToast.getTextOfLatestToast())
        assertEquals("1 A St", Store(app).leads().single().address)
        assertEquals("Ana", Store(app).myName)
        // A backup whose app field names another program must be refused.
        val foreign = "{\"app\":\"other\",\"leads\":[]}"
        a.file("Restore from a backup", foreign)
        // The refusal is Store.restore's own message, and the restored leads stay.
        assertEquals(runCatching { Store(app).restore(foreign) }.exceptionOrNull()!!.message, ShadowToast.getTextOfLatestToast())
        assertEquals(1, Store(app).leads().size)
    }

    @Test fun spanishRelabelsTheScreens() {
        val a = open()
        a.click("Español")
        assertTrue("Ajustes" in a.texts())
        assertTrue("Guardar clave" in a.texts())
        assertEquals("es", store.lang)
    }
}
