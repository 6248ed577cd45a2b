/*
 * Summarises the calls logged since a given time. The of method filters the log, counts calls,
 * reached calls and appointments, and groups them by local hour, and the getters turn these totals
 * into rates.
 */
package com.bratalor.app

import java.time.Instant
import java.time.ZoneId

/** Call statistics computed from the call log. */
class Numbers(
    val calls: Int,
    val reached: Int,
    val appointments: Int,
    val byHour: Map<Int, Pair<Int, Int>>,   // hour -> (calls, reached)
) {
    /**
     * Gives an integer percent with the remainder dropped, so 2 reached out of 3 calls gives 66;
     * zero calls gives 0.
     */
    val answerRate: Int get() = if (calls == 0) 0 else reached * 100 / calls
    val apptsPer100: Double get() = if (calls == 0) 0.0 else appointments * 100.0 / calls

    companion object {
        fun of(log: List<CallLog>, since: Long, zone: ZoneId): Numbers {
            // Rows whose outcome is NONE are not counted as calls.
            val rows = log.filter { it.at >= since && it.outcome != Outcome.NONE }
            val byHour = rows.groupBy { Instant.ofEpochMilli(it.at).atZone(zone).hour }
                .mapValues { (_, v) -> v.size to v.count { it.outcome.reached } }
            return Numbers(
                calls = rows.size,
                reached = rows.count { it.outcome.reached },
                appointments = rows.count { it.outcome == Outcome.APPOINTMENT },
                byHour = byHour.toSortedMap(),
            )
        }
    }
}
