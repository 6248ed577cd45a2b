/*
 * Totals commission and sales for today's week and month. unpaid sums every job, whatever its
 * date.
 */
package com.bratalor.app

import java.time.LocalDate

class Sales(jobs: List<Job>, today: LocalDate) {

    // Monday-based week, and the calendar month of today.
    private val weekStart = today.minusDays((today.dayOfWeek.value - 1).toLong())
    /**
     * For a Wednesday (dayOfWeek 3), weekStart steps back 2 days to Monday. The week has no upper
     * bound, so later dates also count.
     */
    private val week = jobs.filter { !it.soldOn.isBefore(weekStart) }
    val month = jobs.filter { it.soldOn.year == today.year && it.soldOn.month == today.month }

    val unpaid = jobs.filter { !it.paid }.sumOf { it.commission }
    val weekCommission = week.sumOf { it.commission }
    val monthCommission = month.sumOf { it.commission }
    val monthSales = month.sumOf { it.amount }
}
