package com.bratalor.app

import java.time.LocalDate

/**
 * The eligibility engine: decides which of a lead's phones you may call right
 * now, and returns a full audit trail of the decision.
 *
 * Two rules:
 *
 *  - FAIL CLOSED. A phone with no recorded sign that it was checked against the
 *    registry is treated as not-safe-to-call. "Not listed" and "not checked"
 *    render differently on purpose.
 *  - ONE LAYER NEVER ERASES ANOTHER. The Tracerfy provider DNC flag can only
 *    subtract a number. Nothing downstream ever converts a "do not call" into
 *    a "call".
 */
object Eligibility {

    /**
     * @param national / nationalHasArea  membership + coverage in the National
     *   Registry you imported into this app. Coverage is per area code.
     * @param texas / texasHasArea  same, for the Texas state list.
     * @param suppressed  your permanent internal suppression list.
     */
    fun check(
        lead: Lead,
        s: ComplianceSettings,
        national: (String) -> Boolean,
        nationalHasArea: (String) -> Boolean,
        texas: (String) -> Boolean,
        texasHasArea: (String) -> Boolean,
        suppressed: (String) -> Boolean,
        today: LocalDate = LocalDate.now(),
    ): Check {
        val steps = mutableListOf<StepResult>()

        // 1. Property — purely factual, no judgment.
        steps += StepResult(
            Step.PROPERTY,
            if (lead.address.isNotBlank()) Mark.PASS else Mark.FAIL,
            if (lead.address.isNotBlank()) "${lead.address}, ${lead.city} ${lead.zip} · from ${lead.source}"
            else "No property address",
        )

        // 2. Owner — screened by NAME only; never claimed connected to the property.
        steps += StepResult(
            Step.OWNER,
            if (lead.ownerName.isNotBlank()) Mark.PASS else Mark.FAIL,
            if (lead.ownerName.isNotBlank()) "${lead.ownerName} (as recorded)"
            else "No owner name in the record",
        )

        // Outcome gate: never call after a do-not-call request.
        if (lead.outcome == Outcome.DO_NOT_CALL) {
            // A do-not-call outcome stops the check before any phone is looked at, so no PHONE
            // step is recorded.
            return done(lead, steps, null, "Asked not to be called")
        }

        if (lead.phones.isEmpty()) {
            steps += StepResult(Step.PHONE, Mark.FAIL, "No phone number in the record")
            return done(lead, steps, null, "No phone number")
        }

        // Your registry download is only honoured for 31 days after its date.
        val registryFresh = s.registryDate?.let {
            // A download exactly 31 days old still counts; at 32 days it does not. A missing
            // registry date is never fresh.
            !it.isBefore(today.minusDays(31L))
        } ?: false

        // 3. Each phone, in priority order — first one that survives every
        //    enabled layer wins.
        var lastReason = ""
        for (ph in lead.phones) {
            // The first three characters are the area-code key, the same key DncList uses for its
            // files.
            val area = ph.number.substring(0, 3)
            val fails = mutableListOf<String>()

            // Every layer adds to fails, but only fails.first() is reported, so the order of these
            // checks decides which reason is shown.
            if (suppressed(ph.number)) fails += "On your internal do-not-call list"
            if (ph.providerDnc == true) fails += "Tracerfy flags this number Do Not Call"
            if (s.excludeLitigators && ph.litigator == true) fails += "Tracerfy flags this owner as a lawsuit filer"

            if (s.requireOwnRegistry) {
                when {
                    // The branches are tried in order. A missing area fails before freshness is
                    // checked, and a stale download fails before membership is looked up, so each
                    // phone gets at most one registry reason.
                    !nationalHasArea(area) ->
                        fails += "Not screened: import your National Registry download for area code $area"
                    !registryFresh ->
                        fails += "Your National Registry download is more than 31 days old"
                    national(ph.number) -> fails += "On the National Do Not Call Registry"
                }
            }
            if (s.requireTexasList) {
                when {
                    !texasHasArea(area) && s.texasDate == null -> fails += "Not screened: import the Texas No-Call list"
                    texas(ph.number) -> fails += "On the Texas No-Call list"
                }
            }

            if (fails.isEmpty()) {
                // Clear this number.
                steps += StepResult(Step.PHONE, Mark.PASS, "${prettyPhone(ph.number)}${if (ph.type.isNotBlank()) " · ${ph.type}" else ""}")
                steps += StepResult(Step.LINK, Mark.INFO, "Linked to this owner by ${lead.source}. Confirm it's them when they answer.")
                val dnc = buildList {
                    // Only providerDnc == true blocks a number. A null flag still passes but is
                    // shown as "not provided".
                    add(if (ph.providerDnc == false) "Tracerfy Do Not Call flag: clear" else "Tracerfy Do Not Call flag: not provided")
                    if (s.requireOwnRegistry) add("Your registry download: not listed")
                    if (s.requireTexasList) add("Texas list: not listed")
                    add("Your do-not-call list: clear")
                }.joinToString(" · ")
                steps += StepResult(Step.DNC, Mark.PASS, dnc)
                return done(lead, steps, ph, "")
            }
            // After the loop, this holds the first failure of the last phone tried.
            lastReason = fails.first()
        }

        // Every phone failed.
        steps += StepResult(Step.PHONE, Mark.PASS, lead.phones.joinToString(", ") { prettyPhone(it.number) })
        steps += StepResult(Step.DNC, Mark.FAIL, lastReason)
        return done(lead, steps, null, lastReason)
    }

    private fun done(lead: Lead, steps: MutableList<StepResult>, phone: Phone?, reason: String): Check {
        // FAIL CLOSED: "not proven clear" is not "clear".
        val ok = phone != null && lead.address.isNotBlank()
        steps += StepResult(Step.ELIGIBLE, if (ok) Mark.PASS else Mark.FAIL, if (ok) "Yes, during calling hours" else "No: $reason")
        return Check(steps, ok, reason, phone)
    }
}
