/*
 * Exercises one lead's card in MainActivity. card saves the lead dated today with both
 * calling-list requirements off, starts the activity and opens the card by tapping the owner name.
 * The tests then work the card's buttons. pick chooses an outcome from the latest list dialog, and
 * answer fills that dialog's text field and confirms it, each one idling the looper afterwards.
 * The tests check the call intent, logged outcomes with follow-up alarms, suppression, sold jobs,
 * date checking, texting, and the two searches that go to the standIn server.
 */
package com.bratalor.app

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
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
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class MyLeadsTest {
    private val server = standIn
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    /** The card of one lead listed today, screened by the provider flags only. */
    private fun card(l: Lead): MainActivity {
        Store(app).apply {
            requireOwnRegistry = false; requireTexasList = false
            leads() += l.apply { listDate = LocalDate.now() }; save()
        }
        return controller.setup().get().apply { click("My Leads"); click(l.ownerName) }
    }
    /**
     * single() throws once the store holds more than one lead, so the neighbor test reads today()
     * instead.
     */
    private val MainActivity.lead get() = store.leads().single()
    /**
     * The dialog lists every outcome except the first in enum order, so the item index is the enum
     * position minus one.
     */
    private fun pick(o: Outcome) { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Outcome.values().indexOf(o) - 1); idle() }
    private fun answer(text: String) {
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The first EditText in the dialog's view tree takes the text before the positive button
        // is pressed.
        views(d.window!!.decorView).filterIsInstance<EditText>().first().setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test fun callLogsTheOutcomeAndArmsTheFollowUp() {
        val a = card(lead("7135550234"))
        a.click("CALL  (713) 555-0234")
        assertEquals("tel:7135550234", shadowOf(app).nextStartedActivity.dataString)
        // The activity goes through a pause, stop, restart and resume, as it would when the dialer
        // returns, and pick then answers the latest dialog.
        controller.pause().stop().restart().resume()
        pick(Outcome.INTERESTED)
        assertEquals(Outcome.INTERESTED, Store(app).callLog().single().outcome)
        // An INTERESTED call is expected to set followStep and calls to 1 each, and the single
        // scheduled alarm must fire at the lead's followAt.
        assertEquals(1, a.lead.followStep)
        assertEquals(1, a.lead.calls)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(a.lead.followAt, alarm.triggerAtMs)
    }

    @Test fun doNotCallSuppressesTheNumberAndBlocksTheLead() {
        val a = card(lead("7135550234"))
        a.click("Record outcome"); pick(Outcome.DO_NOT_CALL)
        // DO_NOT_CALL must add the number to the suppressed list and mark the lead's check not ok,
        // which the card shows as the unverified banner.
        assertTrue("7135550234" in a.store.suppressed())
        assertFalse(a.lead.check!!.ok)
        assertTrue("!  CALLING ELIGIBILITY NOT VERIFIED" in a.texts())
    }

    @Test fun soldAddsAJobWithItsCommission() {
        val a = card(lead("7135550234").apply { work = "Roof" })
        // The amount is typed with a dollar sign and a comma. The test expects a commission of
        // 1200 on 12,000, which is 10 percent, and the job takes the lead's work.
        a.click("Record outcome"); pick(Outcome.SOLD); answer("$12,000")
        val job = a.store.jobs().single()
        assertEquals(1200.0, job.commission, 0.001)
        assertEquals("Roof", job.work)
        assertEquals(Outcome.SOLD, a.lead.outcome)
    }

    @Test fun aBadDateIsRefused() {
        val a = card(lead("7135550234"))
        // An answer that does not match the pattern in the toast must be refused, leaving the
        // outcome NONE and nothing logged.
        a.click("Record outcome"); pick(Outcome.CALLBACK); answer("tomorrow")
        assertEquals("Enter a date and time like 2026-12-17 10:00", ShadowToast.getTextOfLatestToast())
        assertEquals(Outcome.NONE, a.lead.outcome)
        assertTrue(a.store.callLog().isEmpty())
    }

    @Test fun aTextAdvancesTheFollowUp() {
        // followStep 2 with followAt 1 sets up a follow-up that is already due. Tapping Text must
        // open an SMS compose intent whose body greets the owner by first name, and must advance
        // the lead to step 3.
        val a = card(lead("7135550234").apply { followStep = 2; followAt = 1 })
        a.click("Text")
        val sms = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith("Hi Maria,"))
        assertEquals(3, a.lead.followStep)
    }

    @Test fun findsAPhoneThroughTracerfy() {
        Store(app).apiKey = "demo-key"
        val a = card(lead(owner = "Robert Jackson", address = "4311 Westward St", zip = "77096"))
        // The search runs in the background, so waitFor idles until phones appear. The test then
        // expects the first number, one hit counted and an ok check.
        a.click("FIND A PHONE")
        waitFor("phones") { a.lead.phones.isNotEmpty() }
        assertEquals("2815550502", a.lead.phones[0].number)
        assertEquals(1, a.store.stat("hits"))
        assertTrue(a.lead.check!!.ok)
    }

    @Test fun findsNeighborsOnTheStreet() {
        val a = card(lead(owner = "Gloria White", address = "3158 Waverly St", zip = "77008"))
        a.click("Find neighbors")
        // The neighbor search ends with a toast counting the added leads. That count must equal
        // the number of new leads, and every one of them must be on the same street.
        waitFor("neighbors") { ShadowToast.getTextOfLatestToast()?.endsWith("lead(s) added") == true }
        val added = a.store.today().filter { it.address != "3158 Waverly St" }
        assertEquals(ShadowToast.getTextOfLatestToast(), "${added.size} lead(s) added")
        assertTrue(added.isNotEmpty() && added.all { it.address.endsWith("Waverly St") })
    }
}
