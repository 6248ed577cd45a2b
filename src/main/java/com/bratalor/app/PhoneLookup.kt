/*
 * Sends one lead's address as a JSON POST with the owner-search flag set and turns the reply into
 * a Result of phone numbers, an owner name and a litigator flag. lookup writes the body, maps the
 * status code to a CountyException, then walks the persons or results array and collects numbers.
 * The connection is closed on every path, including thrown errors.
 */
package com.bratalor.app

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Phone lookup via Tracerfy's Trace API: POST the property address + find_owner,
 * get back the owner's phone numbers (each flagged dnc / litigator already).
 */
class PhoneLookup(private val apiKey: String) {

    class Result(val phones: List<Phone>, val owner: String, private val litigator: Boolean)

    fun lookup(l: Lead): Result {
        /**
         * The state is always sent as TX; the address, city and zip come from the lead.
         */
        val body = JSONObject()
            .put("address", l.address)
            .put("city", l.city)
            .put("state", "TX")
            .put("zip", l.zip)
            .put("find_owner", true)
        val c = serviceUrl("https://tracerfy.com/v1/api/trace/lookup/").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 15000
        c.readTimeout = 45000
        c.setRequestProperty("Authorization", "Bearer $apiKey")
        c.setRequestProperty("Content-Type", "application/json")
        try {
            c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status. errorStream can be
            // null, and text is then empty.
            val code = c.responseCode
            // Error responses carry their body on the error stream.
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            // Auth and credit failures get readable messages; any other non-2xx code reaches the
            // generic error below.
            when (code) {
                401, 403 -> throw CountyException("Your Tracerfy key was rejected.")
                402 -> throw CountyException("Not enough Tracerfy credits.")
            }
            if (code !in 200..299) throw CountyException("Tracerfy error $code")

            val j = JSONObject(text)
            // Either key is accepted. If neither holds an array, the loop runs zero times and an
            // empty Result is returned.
            val persons = j.optJSONArray("persons")
                ?: j.optJSONArray("results")
                ?: JSONArray()
            val phones = mutableListOf<Phone>()
            var owner = ""
            var lit = false
            for (i in 0 until persons.length()) {
                val p = persons.getJSONObject(i)
                // Take the property owner; if none flagged, take the first match.
                val isOwner = p.optBoolean("property_owner", i == 0)
                // For example, with no property_owner flags, person 0 counts as owner and later
                // persons are skipped once any phone has been collected. A non-owner is still read
                // while the list is empty.
                if (!isOwner && phones.isNotEmpty()) continue
                // The name comes from the first person not skipped. First and last name are used
                // when full_name is blank.
                if (owner.isBlank()) {
                    owner = p.optString("full_name").ifBlank {
                        listOf(p.optString("first_name"), p.optString("last_name")).joinToString(" ").trim()
                    }
                }
                if (p.optBoolean("litigator", false)) lit = true
                val arr = p.optJSONArray("phones") ?: continue
                for (k in 0 until arr.length()) {
                    val o = arr.opt(k)
                    // An entry may be an object or a bare value. dnc stays null when the key is
                    // absent instead of defaulting to false.
                    val (num, type, dnc) = if (o is JSONObject) {
                            Triple(
                                /* number= */ o.optString("number"),
                                /* type=   */ o.optString("type"),
                                /* dnc=    */ if (o.has("dnc")) o.optBoolean("dnc") else null,
                            )
                        } else {
                            Triple(o.toString(), "", null)
                        }
                    // Rejected numbers are dropped, and duplicates are checked after normalizing.
                    // The last argument is the phone's position in the list.
                    val n = Engine.normalizePhone(num) ?: continue
                    if (phones.none { it.number == n }) {
                        phones.add(Phone(n, type, dnc, lit, phones.size))
                    }
                }
            }
            return Result(phones, owner, lit)
        } finally {
            c.disconnect()
        }
    }
}
