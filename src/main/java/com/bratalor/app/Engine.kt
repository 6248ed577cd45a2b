/*
 * Converts spreadsheet-style list rows and county parcel records into Lead objects, and supplies
 * the normalizing helpers both paths use. leadFromRow maps loose column names through str and
 * keeps any row that has an address, collecting its phones through normalizePhone and parseBool.
 * leadFromCounty filters instead: it returns a null Lead with a reason string when a record lacks
 * an address or owner, is not single-family, has an entity owner or falls outside the year range.
 * addressKey and marketFor are standalone lookups over their arguments, the suffix table and
 * Markets.all.
 */
package com.bratalor.app

import java.time.LocalDate
import java.util.Locale
import java.util.UUID

/** Dedup keys, list column mapping, phone normalization + filtering,
 *  and market resolution. */
object Engine {

    /**
     * Keyed by lowercase whole words, so 'Main Street' and 'Main St' produce the same address key.
     */
    private val suffixes = mapOf(
        "street" to "st", "avenue" to "ave", "road" to "rd", "drive" to "dr", "lane" to "ln",
        "court" to "ct", "boulevard" to "blvd", "circle" to "cir", "place" to "pl", "trail" to "trl",
        "parkway" to "pkwy", "way" to "way", "north" to "n", "south" to "s", "east" to "e", "west" to "w"
    )
    /**
     * Matched against the uppercased owner name; the word boundaries stop INC from matching inside
     * a name such as PRINCE.
     */
    private val entity = Regex(
        "\\b(LLC|L L C|INC|CORP|CORPORATION|COMPANY|LP|LTD|LLP|PARTNERS|PARTNERSHIP|HOLDINGS?|" +
        "PROPERTIES|PROPERTY|INVESTMENTS?|REALTY|HOMES|BANK|ASSOCIATION|ASSN|CHURCH|MINISTRIES|" +
        "CITY OF|COUNTY OF|STATE OF|ISD|AUTHORITY|HOUSING|DEVELOPMENT|BUILDERS|FUND|CAPITAL|REIT|" +
        "GROUP|ENTERPRISES|MANAGEMENT|RENTALS?|BORROWER|VENTURES|ESTATES|SFR|OWNER LLC)\\b"
    )

    /**
     * Example: '123 Main Street, Apt 4' with zip '75001-1234' becomes '123 main st apt 4|75001'.
     * Punctuation turns into spaces before splitting, so 'St.' and 'St' also match.
     */
    fun addressKey(address: String, zip: String): String {
        val words = address.lowercase()
            .replace(Regex("[^a-z0-9 ]"), " ")
            .split(Regex("\\s+")).filter { it.isNotBlank() }
            .map { suffixes[it] ?: it }
        return words.joinToString(" ") + "|" + zip.take(5)
    }

    fun normalizePhone(raw: String?): String? {
        if (raw == null) return null
        var d = raw.filter { it.isDigit() }
        // A leading country code is dropped, so '+1 (214) 867-5309' reduces to '2148675309'.
        if (d.length == 11 && d.startsWith("1")) d = d.substring(1)
        // Any other length, including empty input, yields null.
        if (d.length != 10) return null
        if (d[0] < '2' || d[3] < '2') return null                    // invalid area/exchange
        if (d.substring(1, 3) == "11" || d.substring(4, 6) == "11") return null // N11 codes
        if (d.substring(3, 6) == "555" && d.substring(6, 8) == "01") return null // fictional 555-01xx
        return d
    }

    /** Truthy list values: 1 / y / dnc / 'yes' / 'true'. */
    fun parseBool(v: Any?): Boolean? = when {
        v == null -> null
        v is Boolean -> v
        // Fractions truncate first, so 0.5 reads as false and 2 as true.
        v is Number -> v.toInt() != 0
        else -> {
            // Unrecognized text such as 'maybe' or '' gives null rather than false, so callers can
            // tell unknown from no.
            val s = v.toString().trim().lowercase()
            if (s == "1" || s == "y" || s == "dnc" || s == "yes" || s == "true") true
            else if (s == "0" || s == "n" || s == "no" || s == "false") false
            else null
        }
    }

    /**
     * Returns the first key's value that is present, non-blank and not the literal text 'null',
     * trimmed. It returns '' when none qualify, so callers test isBlank rather than null.
     */
    private fun str(m: Map<String, Any?>, vararg keys: String): String {
        for (k in keys) {
            val v = m[k]
            if (v != null && v.toString().isNotBlank() && v.toString() != "null") return v.toString().trim()
        }
        return ""
    }

    /** Map one list row (headers lowercased, spaces to underscores) to a Lead, or null without an address. */
    fun leadFromRow(m0: Map<String, Any?>, market: String, source: String, today: LocalDate): Lead? {
        // Normalizes headers so 'Owner 1 First Name' matches 'owner_1_first_name'. If two headers
        // normalize to the same key, the later one in iteration order wins.
        val m = m0.mapKeys { it.key.lowercase().trim().replace(' ', '_') }
        val address = str(m, "address", "property_address", "street", "site_address", "situs_address")
        if (address.isBlank()) return null
        val first = str(m, "owner_1_first_name", "owner_first_name", "first_name")
        val last = str(m, "owner_1_last_name", "owner_last_name", "last_name")
        val full = str(m, "owner_name", "owner_1_full_name", "owner", "name")
        // First and last names take precedence; the full-name column is used only when both are
        // blank.
        val owner = listOf(first, last).filter { it.isNotBlank() }.joinToString(" ").ifBlank { full }
        // The double parse accepts '1985.0'; years before 1800 or after today's year become null.
        val year = str(m, "year_built", "yearbuilt", "yr_built", "effective_year_built").toDoubleOrNull()?.toInt()
            ?.takeIf { it in 1800..today.year }

        // Typed + numbered phones: 'primary_phone', plain 'phone', and the mobile_N /
        // landline_N / phone_N columns.
        val numbered = m.keys.filter { Regex("^(primary_phone|mobile_\\d+|landline_\\d+|phone_?\\d*|phone_number_?\\d*)$").matches(it) }
        // Sort key is group times 100 plus the column's digits. Example: primary_phone is 0,
        // mobile_2 is 102, plain phone is 200, phone_number_3 is 203 and landline_1 is 301.
        val slots = numbered.sortedBy { k ->
            val group = when { k == "primary_phone" -> 0; k.startsWith("mobile") -> 1
                               k.startsWith("phone") -> 2; else -> 3 }
            group * 100 + (k.filter { c -> c.isDigit() }.toIntOrNull() ?: 0)
        }
        val seen = HashSet<String>()
        val phones = ArrayList<Phone>()
        // i is the slot's position in the sorted list, not among kept phones, so rejected or
        // duplicate numbers leave gaps.
        for ((i, p) in slots.withIndex()) {
            val num = normalizePhone(m[p]?.toString()) ?: continue
            // A duplicate keeps the earlier, higher-priority slot's type and flags.
            if (!seen.add(num)) continue
            // An explicit <slot>_type column wins. Otherwise the type comes from the slot name,
            // and primary or plain phone columns stay untyped.
            var type = str(m, "${p}_type")
            if (type.isBlank()) type = if (p.startsWith("mobile")) "Mobile" else if (p.startsWith("landline")) "Landline" else ""
            // The litigator column is consulted only when the _tcpa key is absent or null.
            phones.add(Phone(num, type, parseBool(m["${p}_dnc"]), parseBool(m["${p}_tcpa"] ?: m["${p}_litigator"]), i))
        }

        // State defaults to TX when blank. Zip is cut to five characters, so ZIP+4 values lose
        // their suffix.
        return Lead(
            id = UUID.randomUUID().toString(), market = market,
            ownerName = owner, address = address,
            city = str(m, "city", "property_city"), state = str(m, "state", "property_state").ifBlank { "TX" },
            zip = str(m, "zip_code", "zip", "zipcode", "property_zip").take(5),
            yearBuilt = year, mailAddress = str(m, "mail_address", "mailing_address", "owner_mailing_address"),
            phones = phones, source = source, verifiedOn = today,
            propertyType = str(m, "property_type", "land_use", "property_use"),
        )
    }

    /** Business / institution test on the owner name. */
    fun isEntity(owner: String): Boolean = entity.containsMatchIn(owner.uppercase())
    /**
     * A non-blank class decides alone: 'A' or anything starting 'A1' is true. Only a blank class
     * lets the use text decide, where 'SINGLE FAMILY CONDO' is false. Both blank gives null.
     */
    fun isSingleFamily(cls: String?, use: String?): Boolean? {
        val c = cls?.trim()?.uppercase().orEmpty()
        if (c.isNotEmpty()) return c == "A" || c.startsWith("A1")
        val u = use?.uppercase().orEmpty()
        if (u.isNotEmpty()) return u.contains("SINGLE") && !u.contains("CONDO")
        return null
    }
    /**
     * Takes the first run of 18, 19 or 20 followed by two digits, so 'Built 1978 (rev 2001)' gives
     * 1978. Years after the current year give null.
     */
    fun firstYear(v: Any?): Int? =
        Regex("(18|19|20)\\d{2}").find(v?.toString().orEmpty())?.value?.toInt()
            ?.takeIf { it <= LocalDate.now().year }

    /** Title-cases each word, keeping TX and NE / NW / SE / SW upper case. */
    private fun title(s: String): String =
        s.trim().lowercase()
            .split(Regex("\\s+"))
            .joinToString(" ") { w -> if (w.isNotEmpty()) w[0].toString().uppercase() + w.substring(1) else w }
            .replace(Regex("\\bTx\\b"), "TX")
            .replace(Regex("\\b(Ne|Nw|Se|Sw)\\b")) { it.value.uppercase() }

    /** County record -> Lead. Strips a trailing "TX 75xxx" and city from the address and
     *  title-cases names. Returns null + a reason when it wouldn't become a lead. */
    fun leadFromCounty(r: Map<String, Any?>, market: Market, source: String,
                       ybMin: Int, ybMax: Int, today: LocalDate): Pair<Lead?, String> {
        // Returns '' when no key has a usable value, so the checks below can test isBlank.
        fun f(vararg keys: String): String {
            for (k in keys) {
                val o = r[k] ?: continue
                val s = o.toString().trim()
                if (s.isNotBlank() && s != "null") return s
            }
            return ""
        }
        val owner = f("owner"); val zip = f("zip").take(5)
        var addr = f("address")
        // Joins house number and street only when no full address column is set.
        if (addr.isBlank()) addr = listOf(f("number"), f("street")).filter { it.isNotBlank() }.joinToString(" ")
        // State and zip go first because the city pattern below is anchored at the end: '12 Oak
        // Ln, Dallas, TX 75001' becomes '12 Oak Ln, Dallas'.
        addr = addr.replace(Regex(",?\\s+(TX|TEXAS)\\s*\\d{5}(-\\d{4})?\\s*$", RegexOption.IGNORE_CASE), "").trim()
        val city0 = f("city").ifBlank { market.name }
        if (city0.isNotBlank())
            // Continuing the example, city Dallas turns it into '12 Oak Ln'. Pattern.quote keeps
            // dots or parentheses in a city name literal.
            addr = addr.replace(Regex(",?\\s+" + java.util.regex.Pattern.quote(city0) + "\\s*$", RegexOption.IGNORE_CASE), "").trim()
        // The leading-digit rule rejects values such as 'PO BOX 12' or a bare street name.
        if (addr.isBlank() || !addr[0].isDigit()) return Pair(null, "No street address")
        if (owner.isBlank()) return Pair(null, "No owner name")
        // The order of checks sets which reason a record gets when several apply; only an explicit
        // true passes here.
        when (isSingleFamily(f("class"), f("use"))) {
            false -> return Pair(null, "Not a single-family home")
            null -> return Pair(null, "Property type not recorded")
            else -> {}
        }
        if (isEntity(owner)) return Pair(null, "Owned by a company or institution")
        val year = firstYear(r["year"]) ?: return Pair(null, "Year built not recorded")
        if (year !in ybMin..ybMax) return Pair(null, "Outside the home-age range")
        // Builds 'line1 line2, City, ST 75001', dropping blank parts and their separators.
        val mail = listOf(f("mail1"), f("mail2")).filter { it.isNotBlank() }.joinToString(" ")
        val mcity = f("mail_city")
        val mst = listOf(f("mail_state"), f("mail_zip").take(5)).filter { it.isNotBlank() }.joinToString(" ")
        val mailFull = listOf(mail, mcity, mst).filter { it.isNotBlank() }.joinToString(", ")
        val l = Lead(id = UUID.randomUUID().toString(), market = market.id,
            ownerName = title(owner), address = title(addr), city = title(city0), state = "TX", zip = zip,
            yearBuilt = year, mailAddress = if (mail.isBlank()) "" else title(mail), phones = emptyList(),
            source = source, verifiedOn = today, propertyType = "Single-family home")
        l.notes = ""
        // A Number is truncated as is. Text like '$245,000.50' is stripped to '245000.50' and
        // gives 245000; anything unparseable leaves value null.
        l.value = (r["value"] as? Number)?.toInt()
            ?: f("value").replace(Regex("[^0-9.]"), "").toDoubleOrNull()?.toInt()
        // Stays '' rather than null when no mailing parts exist.
        l.mailFull = if (mailFull.isBlank()) "" else title(mailFull)
        return Pair(l, "")
    }

    /** Match an address line to a loaded market by city or zip. */
    fun marketFor(city: String, zip: String): String? {
        // City matching is a substring test, so the first market in Markets.all whose name appears
        // anywhere in the city text wins. Zip is consulted only when no name matches.
        val c = city.lowercase()
        Markets.all.firstOrNull { c.contains(it.name.lowercase()) }?.let { return it.id }
        return Markets.all.firstOrNull { it.zips.contains(zip) }?.id
    }
}
