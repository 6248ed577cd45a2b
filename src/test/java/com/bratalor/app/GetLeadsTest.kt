/*
 * Runs MainActivity end to end under Robolectric against the standIn server. open writes
 * per-market allocations to a fresh Store, starts the activity and moves to Get Leads. build taps
 * the GET n LEADS button and waits for OPEN MY LEADS, which these tests treat as the sign that the
 * list is done. The tests cover a county build followed by a phone build, the stop when every
 * count is zero, the hail check, and the morning alarm from scheduling through firing in the
 * background to cancelling.
 */
package com.bratalor.app

import android.app.AlarmManager
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class GetLeadsTest {
    private val server = standIn
    private val app = RuntimeEnvironment.getApplication()

    /**
     * One controller serves each test, so the alarm test can pause, stop, restart and resume the
     * same activity that open created.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    private fun open(houston: Int): MainActivity {
        val s = Store(app)
        // Every market except Houston is set to 0, so the count on the button is Houston's alone.
        Markets.all.forEach { s.setAllocation(it, if (it.id == "houston") houston else 0) }
        return controller.setup().get().also { it.click("Get Leads") }
    }

    private fun MainActivity.build(n: Int) {
        click("GET $n LEADS")
        waitFor("the list") { "OPEN MY LEADS" in texts() }
    }

    @Test fun buildsOneCitysListThenFindsPhones() {
        val a = open(10)
        a.build(10)
        assertEquals(10, a.store.today().size)
        // With no apiKey, the first build is expected to carry a company-owned label and the
        // Settings hint about the Tracerfy key.
        assertTrue(a.texts().any { it.startsWith("Owned by a company or institution: ") })
        assertTrue("Add your Tracerfy key in Settings to get phone numbers." in a.texts())
        // With the key set and the Leads field raised to 12, the second build must look up all
        // twelve leads and find phones for at least one.
        a.store.apiKey = "demo-key"
        a.field("Leads").setText("12")
        a.build(12)
        assertTrue("Houston: 12  of 12" in a.texts())
        assertEquals(12, a.store.today().size)
        assertTrue(a.store.today().all { it.lookedUp })
        assertTrue(a.store.today().any { it.phones.isNotEmpty() && it.source.endsWith("phones from Tracerfy") })
    }

    @Test fun allCountsAtZeroStop() {
        open(0).apply { click("GET 0 LEADS"); waitFor("the reason") { "Set at least one city above 0 leads in Settings." in texts() } }
    }

    @Test fun hailCheckListsTheZips() {
        val a = open(0)
        a.click("Check hail reports now")
        waitFor("hail ZIPs") { a.texts().any { it.startsWith("77008 · Houston · 1.75 in hail") } }
        assertTrue(a.texts().any { it.startsWith("75218 · Dallas · 2 in hail") })
    }

    @Test fun morningAlarmBuildsTheList() {
        val a = open(3)
        a.click("Build my list every morning")
        // single() fails if the tap scheduled no alarm or more than one. The trigger must fall at
        // hour 7 in the device zone.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(7, Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.systemDefault()).hour)
        // The activity is stopped before the alarm's PendingIntent is sent, so the list must get
        // built while no activity is resumed.
        controller.pause().stop()
        alarm.operation!!.send()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the notification") { nm.allNotifications.isNotEmpty() }
        assertEquals("Your list is ready", shadowOf(nm.allNotifications[0]).contentTitle)
        // Each Store(app) is a new instance, reading whatever the background build saved.
        assertEquals(3, Store(app).today().size)
        controller.restart().resume()
        a.click("My Leads")
        assertTrue(Store(app).today().all { it.ownerName in a.texts() })
        controller.pause()
        assertEquals(3, Store(app).today().size)
        controller.resume(); a.click("Get Leads")
        // A second tap on the same switch must cancel the alarm and leave nothing scheduled.
        a.click("Build my list every morning")
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }
}
