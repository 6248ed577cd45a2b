/*
 * Stand-in for the outside services the app calls, one HTTP server on 127.0.0.1 told apart by
 * path: the county parcel layers (ArcGIS feature-layer queries), Tracerfy's trace lookup and the
 * Storm Prediction Center's daily hail CSVs. It works on the data files of a folder (default
 * stubs/data, or the system property stubs.data); the app reaches it through bratalor.host.
 */
package stubs

import com.bratalor.app.Csv
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Collections

class StandInServer(private val data: File = File(System.getProperty("stubs.data") ?: "stubs/data"), port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"
    /** Every request's path and query as received, oldest first. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    private class Table(val fields: List<String>, val rows: List<Map<String, String>>)
    private fun table(name: String): Table {
        // A file's first lines may say, after #, what it stands in for.
        val text = File(data, name).readLines().dropWhile { it.startsWith("#") }.joinToString("\n")
        val recs = Csv.splitRecords(text).filter { r -> r.any { it.isNotBlank() } }
        return Table(recs[0], recs.drop(1).map { r -> recs[0].indices.associate { recs[0][it] to r.getOrElse(it) { "" } } })
    }
    private val layers = table("layers.csv").rows.associate { it["path"]!! to table(it["file"]!!) }
    private val credits = table("tracerfy_keys.csv").rows.associate { it["key"]!! to it["credits"]!!.toInt() }.toMutableMap()

    fun start() = apply {
        http.createContext("/") { ex ->
            log += ex.requestURI.toString()
            val (code, body) = try { route(ex) } catch (e: Exception) { 500 to e.toString() }
            val b = body.toByteArray()
            ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, String> {
        val path = ex.requestURI.path
        val hail = Regex("/climo/reports/(\\d{6})_rpts_hail.csv").matchEntire(path)
        return when {
            path.endsWith("/query") -> layers[path.removeSuffix("/query")]?.let { 200 to query(it, params(ex.requestURI.rawQuery)) }
                ?: (404 to "Service not found")
            path == "/v1/api/trace/lookup/" && ex.requestMethod == "POST" -> trace(ex)
            hail != null -> 200 to hail(LocalDate.parse(hail.groupValues[1], DateTimeFormatter.ofPattern("yyMMdd")))
            else -> 404 to "Not found"
        }
    }

    private fun params(q: String?) = q.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // ── ArcGIS query ──
    private fun error(message: String) =
        JSONObject().put("error", JSONObject().put("code", 400).put("message", message).put("details", JSONArray())).toString()

    /** A CSV cell as ArcGIS would send it: null when empty, a number when it reads as one. */
    private fun value(s: String?): Any? = when {
        s.isNullOrEmpty() -> null
        // Types come from how each cell reads rather than from a field schema, so a text field
        // whose cell is all digits comes back as a JSON number here. An ArcGIS layer sends a
        // string field's values as strings.
        Regex("-?\\d+").matches(s) -> s.toLong()
        Regex("-?\\d+\\.\\d+").matches(s) -> s.toDouble()
        else -> s
    }

    /**
     * Only 1=1, field = 'text', UPPER(field) = 'text' and field LIKE 'pattern', joined by AND, are
     * read here. OR, IN or parentheses, which ArcGIS layers accept, fail as an invalid where
     * clause in this stub. An underscore in a LIKE pattern is matched literally instead of as
     * SQL's one-character wildcard.
     */
    private val condition = Regex("""\s*(?:(1\s*=\s*1)|(UPPER\()?(\w+)\)?\s*(=|LIKE)\s*'((?:[^']|'')*)')\s*(AND\s|$)""", RegexOption.IGNORE_CASE)

    /** The where clause as (field, upper-cased?, pattern) conditions, or null when it doesn't parse. */
    private fun where(w: String): List<Triple<String, Boolean, Regex>>? {
        val out = mutableListOf<Triple<String, Boolean, Regex>>()
        var at = 0
        while (at < w.length) {
            val m = condition.find(w, at)?.takeIf { it.range.first == at } ?: return null
            at = m.range.last + 1
            if (m.groups[1] != null) continue
            val v = m.groupValues[5].replace("''", "'")
            val like = m.groupValues[4].equals("LIKE", true)
            out += Triple(m.groupValues[3], m.groupValues[2].isNotEmpty(),
                Regex(if (like) v.split('%').joinToString(".*") { Regex.escape(it) } else Regex.escape(v)))
        }
        return out
    }

    private fun query(t: Table, p: Map<String, String>): String {
        val fields = t.fields - setOf("lat", "lon")
        val conds = where(p["where"] ?: "") ?: return error("Unable to complete operation. Invalid where clause.")
        // Out fields the layer lacks are left out of the answer; only filters and sorts on them fail.
        val out = p["outFields"].orEmpty().split(',').map { it.trim() }.filter { it in fields }
        val order = p["orderByFields"]?.trim()?.substringBefore(' ')
        (conds.map { it.first } + listOfNotNull(order)).firstOrNull { it !in fields }?.let {
            return error("Unable to complete operation. Invalid field: $it")
        }
        var rows = t.rows.filter { r ->
            conds.all { (f, upper, re) -> r[f]?.takeIf { it.isNotEmpty() }?.let { re.matches(if (upper) it.uppercase() else it) } == true }
        }
        // Only a comma-separated envelope is read, and it is tested against the lat and lon
        // columns. Spatial reference, geometryType and spatialRel are ignored. A JSON geometry,
        // which ArcGIS also accepts, fails to parse in this stub.
        p["geometry"]?.let { g ->
            val (x1, y1, x2, y2) = g.split(',').map { it.toDouble() }
            rows = rows.filter { r -> r["lon"]!!.toDouble() in x1..x2 && r["lat"]!!.toDouble() in y1..y2 }
        }
        if (order != null) rows = rows.sortedWith { a, b ->
            val x = value(a[order]); val y = value(b[order])
            if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else x.toString().compareTo(y.toString())
        }
        val offset = p["resultOffset"]?.toInt() ?: 0
        val count = p["resultRecordCount"]?.toInt() ?: 1000
        val page = rows.drop(offset).take(count)
        return JSONObject()
            .put("features", JSONArray(page.map { r -> JSONObject().put("attributes", JSONObject().apply { out.forEach { put(it, value(r[it]) ?: JSONObject.NULL) } }) }))
            .put("exceededTransferLimit", offset + count < rows.size).toString()
    }

    // ── Tracerfy trace lookup ──
    private val persons by lazy { table("tracerfy.csv").rows }
    private fun street(s: String) = s.uppercase().replace(Regex("[^A-Z0-9]+"), " ").trim()

    private fun trace(ex: HttpExchange): Pair<Int, String> {
        val key = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        synchronized(credits) {
            val left = credits[key] ?: return 401 to JSONObject().put("message", "Invalid API key").toString()
            if (left <= 0) return 402 to JSONObject().put("message", "Insufficient credits").toString()
            credits[key] = left - 1
        }
        val b = JSONObject(ex.requestBody.bufferedReader().readText())
        val found = persons.filter { street(it["address"]!!) == street(b.optString("address")) && it["zip"] == b.optString("zip").take(5) }
        return 200 to JSONObject().put("persons", JSONArray(found.map { p ->
            JSONObject().put("full_name", p["full_name"]).put("property_owner", p["property_owner"] == "true")
                .put("litigator", p["litigator"] == "true")
                .put("phones", JSONArray(p["phones"]!!.split('|').filter { it.isNotBlank() }.map { ph ->
                    val (n, type, dnc) = (ph.split(':') + listOf("", "")).take(3)
                    JSONObject().put("number", n).put("type", type).apply { if (dnc.isNotEmpty()) put("dnc", dnc == "true") }
                }))
        })).toString()
    }

    // ── SPC hail reports: the data gives each report's date as days before today ──
    private fun hail(date: LocalDate): String {
        val ago = ChronoUnit.DAYS.between(date, LocalDate.now()).toString()
        val t = table("hail.csv")
        val cols = t.fields.drop(1)
        return (listOf(cols.joinToString(",")) + t.rows.filter { it["DaysAgo"] == ago }.map { r -> cols.joinToString(",") { r[it]!! } })
            .joinToString("\n", postfix = "\n")
    }
}
