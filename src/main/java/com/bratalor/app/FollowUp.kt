package com.bratalor.app

import java.time.Instant
import java.time.ZoneId

/**
 * Follow-up cadence: a call 2 days after an interested/follow-up outcome,
 * then a text 2 days later, then one last call 3 days after that before it
 * retires. Any terminal outcome ends it.
 */
object FollowUp {
    private val ends = setOf(Outcome.APPOINTMENT, Outcome.SOLD, Outcome.NOT_INTERESTED,
        Outcome.DO_NOT_CALL, Outcome.WRONG_NUMBER, Outcome.DISQUALIFIED)

    /**
     * Returns 10:00 local time, N whole days after now's local date. For example, now at 18:00 on
     * day D and N = 2 gives 10:00 on day D+2.
     */
    private fun at(daysFromNow: Long, now: Long, zone: ZoneId): Long =
        Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(daysFromNow)
            .atTime(10, 0).atZone(zone).toInstant().toEpochMilli()

    /** Label of the step you're in (0 = none). */
    fun stepLabel(step: Int): String = when (step) {
        1 -> "Follow-up call"
        2 -> "Follow-up text"
        3 -> "Last follow-up call"
        else -> ""
    }

    /** Advance or arm the cadence after a call, by outcome. */
    fun afterOutcome(l: Lead, o: Outcome, now: Long, zone: ZoneId) {
        when {
            // Terminal outcomes are checked first, so they end the cadence even when a step is
            // mid-way.
            o in ends -> { l.followStep = 0; l.followAt = 0 }
            l.followStep == 0 && (o == Outcome.INTERESTED || o == Outcome.FOLLOW_UP) -> {
                l.followStep = 1; l.followAt = at(2, now, zone)
            }
            // an active step that isn't due yet stays as it is
            l.followStep in 1..3 && l.followAt > now -> Unit
            l.followStep == 1 -> { l.followStep = 2; l.followAt = at(2, now, zone) }
            l.followStep == 2 -> { l.followStep = 3; l.followAt = at(3, now, zone) }
            l.followStep == 3 -> { l.followStep = 0; l.followAt = 0 }
        }
    }

    /** The follow-up text step is done once a text is sent. */
    fun afterText(l: Lead, now: Long, zone: ZoneId) {
        // A text advances the cadence only from step 2. At any other step it does nothing.
        if (l.followStep == 2) { l.followStep = 3; l.followAt = at(3, now, zone) }
    }

    /**
     * followAt == 0 means unset, and the range 1..now excludes it.
     */
    fun due(l: Lead, now: Long) = l.followStep > 0 && l.followAt in 1..now
}
