/*
 * Plain JVM tests of two summaries. Numbers groups a call log by hour in a given zone. Sales sums
 * commission by week, by month and by unpaid status, relative to a given day.
 */
package com.bratalor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId

class NumbersAndSalesTest {
    @Test fun callsGroupByHourInTheZoneWithoutNoneRows() {
        val chicago = ZoneId.of("America/Chicago")
        // at(h) gives the epoch millisecond of h:30 Chicago time on one fixed day.
        fun at(h: Int) = LocalDateTime.of(2026, 5, 4, h, 30).atZone(chicago).toInstant().toEpochMilli()
        val log = listOf(CallLog(at(9), Outcome.NO_ANSWER), CallLog(at(9), Outcome.CONTACTED), CallLog(at(17), Outcome.APPOINTMENT),
            CallLog(at(17), Outcome.NONE), CallLog(at(8), Outcome.SOLD))
        val n = Numbers.of(log, at(9), chicago)
        // The NONE row and the 8:30 row are expected to be left out, leaving 3 calls. Contacted
        // and appointment count as reached, which gives 2. The answer rate is 2 times 100 divided
        // by 3 in integer arithmetic, which is 66.
        assertEquals(3, n.calls); assertEquals(2, n.reached); assertEquals(1, n.appointments); assertEquals(66, n.answerRate)
        assertEquals(mapOf(9 to (2 to 1), 17 to (1 to 1)), n.byHour)
        // The same calls seen from New York fall an hour later.
        assertEquals(listOf(10, 18), Numbers.of(log, at(9), ZoneId.of("America/New_York")).byHour.keys.toList())
    }

    @Test fun weekStartsMondayAndUnpaidCoversAllJobs() {
        val wednesday = LocalDate.of(2026, 12, 16)
        fun job(on: LocalDate, paid: Boolean) = Job(on.toString(), "", "", "", 1000.0, 100.0, on, paid, "")
        // Relative to the Wednesday: the Monday job falls in the week and the Sunday job before it
        // does not, so weekCommission is 100. The jobs 2, 3 and 10 days back share the month,
        // giving 300 commission on 3000 in sales. unpaid adds both unpaid jobs, including the one
        // two months back, for 200.
        val s = Sales(listOf(job(wednesday.minusDays(2), true), job(wednesday.minusDays(3), false),
            job(wednesday.minusDays(10), true), job(wednesday.minusMonths(2), false)), wednesday)
        assertEquals(100.0, s.weekCommission, 0.0)
        assertEquals(300.0, s.monthCommission, 0.0); assertEquals(3000.0, s.monthSales, 0.0)
        assertEquals(200.0, s.unpaid, 0.0)
    }
}
