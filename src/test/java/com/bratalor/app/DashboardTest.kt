package com.bratalor.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app).apply { requireOwnRegistry = false; requireTexasList = false }
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.figure(label: String) = (view(label).parent as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() }

    @Test fun countsTodaysLeadsAndListsWhatIsDue() {
        val today = LocalDate.now()
        store.leads() += listOf(lead("7135550234", address = "1 A St"), lead(address = "2 B St"),
            lead("7135550234", address = "3 C St").apply { phones = listOf(Phone("7135550300", "", true, false, 0)) },
            lead(owner = "Due Person", address = "4 D St").apply { followStep = 1; followAt = 1000 },
            lead(owner = "Call Back", address = "5 E St").apply { outcome = Outcome.CALLBACK; callbackAt = 2000 })
        store.leads().take(3).forEach { it.listDate = today }
        store.save()
        val a = open()
        assertEquals("1", a.figure("Cleared")); assertEquals("1", a.figure("Incomplete")); assertEquals("1", a.figure("Blocked"))
        val todo = a.texts().filter { it.startsWith("Follow-up call · ") || it.startsWith("Callback · ") }
        assertEquals(listOf("Follow-up call · Due Person", "Callback · Call Back"), todo.map { it.substringBeforeLast(" · ") })
        a.click(todo[1])
        assertEquals(store.leads()[4].id, a.leadId)
    }

    @Test fun salesFiguresAndThePaidSwitch() {
        val today = LocalDate.now()
        store.saveJobs(listOf(Job("1", "l", "Ann", "1 A St", 10000.0, 1000.0, today, false, ""),
            Job("2", "l", "Bo", "2 B St", 5000.0, 500.0, today.minusYears(1), false, "")))
        val a = open()
        assertEquals("$1,000.00", a.figure("Week")); assertEquals("$10,000.00", a.figure("Month sales"))
        assertEquals("$1,500.00", a.figure("Unpaid"))
        a.click("Paid · $1,000.00")
        assertTrue(Store(app).jobs().first { it.id == "1" }.paid)
        assertEquals("$500.00", a.figure("Unpaid"))
    }

    @Test fun callHistoryFigures() {
        listOf(Outcome.NO_ANSWER, Outcome.CONTACTED, Outcome.APPOINTMENT, Outcome.VOICEMAIL).forEach { store.logCall(it) }
        val a = open().apply { click("Call History") }
        assertEquals("4", a.figure("Calls")); assertEquals("2", a.figure("Reached")); assertEquals("50%", a.figure("Answer %"))
        assertEquals("1", a.figure("Booked")); assertEquals("25.0", a.figure("Per 100 calls")); assertEquals("4", a.figure("Calls today"))
        assertTrue("Best hour so far: the green one." in a.texts())
        assertTrue(a.texts().any { it.endsWith(" · Appointment booked") })
    }

    @Test fun aReminderFiresAndItsTapOpensCallHistory() {
        store.leads() += lead("7135550234", owner = "Call Back").apply { outcome = Outcome.CALLBACK; callbackAt = System.currentTimeMillis() + 3_600_000 }
        Reminders.reschedule(app, store)
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Callback due: Call Back", shadowOf(n).contentTitle)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals("Call History", Robolectric.buildActivity(MainActivity::class.java, tap).setup().get().section)
    }

    @Test fun theWidgetShowsTodayAndWhatIsNext() {
        store.leads() += listOf(lead(address = "1 A St").apply { listDate = LocalDate.now() },
            lead(owner = "Next One", address = "2 B St").apply { outcome = Outcome.CALLBACK; callbackAt = System.currentTimeMillis() + 60_000 },
            lead(address = "3 C St").apply { outcome = Outcome.APPOINTMENT; appointment = LocalDate.now().atTime(23, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() })
        store.save()
        val wm = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
        val id = wm.createWidget(LeadsWidget::class.java, R.layout.widget)
        val v = wm.getViewFor(id)
        fun text(res: Int) = v.findViewById<TextView>(res)!!.text.toString()
        assertEquals("Today", text(R.id.w_label)); assertEquals("1", text(R.id.w_count))
        assertTrue(text(R.id.w_next).endsWith(" · Next One")); assertEquals("Appointments: 1", text(R.id.w_appts))
        v.findViewById<android.view.View>(R.id.w_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
