/*
 * Lists call outcomes, each with a display label and a flag saying whether the person was reached,
 * which Numbers uses for its counts.
 */
package com.bratalor.app

/** Call outcomes. */
enum class Outcome(val label: String, val reached: Boolean) {
    NONE("Not called yet", false),
    NO_ANSWER("No answer", false),
    VOICEMAIL("Voicemail", false),
    CONTACTED("Contacted", true),
    FOLLOW_UP("Follow-up needed", true),
    INTERESTED("Interested", true),
    NOT_INTERESTED("Not interested", true),
    APPOINTMENT("Appointment booked", true),
    CALLBACK("Callback set", true),
    SOLD("Sold", true),
    WRONG_NUMBER("Wrong number", false),
    DO_NOT_CALL("Do not call", true),
    DISQUALIFIED("Disqualified", false);

    /**
     * Matches the exact constant name; null or an unknown string gives NONE.
     */
    companion object { fun of(s: String?) = values().firstOrNull { it.name == s } ?: NONE }
}
