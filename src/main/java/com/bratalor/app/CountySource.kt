package com.bratalor.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * A county's public parcel records, queried through an ArcGIS feature layer.
 * Each source maps common field names (owner, address, zip, ...) to the layer's own field names.
 */
class CountySource(
    val id: String,
    val label: String,
    private val layerUrl: String,
    private val baseWhere: String,         // FIPS scope, e.g. "fips = '48453'"
    private val zipField: String,
    private val classField: String,
    private val fields: Map<String, String>, // common -> real field name
    private val pageSize: Int
) {
    class Page(val rows: List<Map<String, Any?>>, val more: Boolean)

    companion object {
        val HCAD = CountySource(
            id = "hcad",
            label = "Harris County (HCAD) records",
            layerUrl = "https://geohwp.houstontx.gov/arcgis/rest/services/03_BaseData_External/Parcels_Current/FeatureServer/4",
            baseWhere = "",
            zipField = "ZIP_CODE",
            classField = "STATECLASS",
            fields = mapOf(
                "owner" to "OWNER", "address" to "ADDRESS", "city" to "CITY", "zip" to "ZIP_CODE",
                "mail1" to "OWNER_ADD", "mail2" to "OWNER_ADD2", "mail_city" to "OWNER_CITY",
                "mail_state" to "OWNER_ST", "mail_zip" to "OWNER_ZIP",
                "year" to "YEAR_BUILT", "class" to "STATECLASS", "use" to "LANDUSE_DS",
                "value" to "MARKET_VAL", "oid" to "OBJECTID"
            ),
            pageSize = 1000
        )

        val TRAVIS = CountySource(
            id = "travis",
            label = "Travis County (TCAD) records",
            layerUrl = "https://taxmaps.traviscountytx.gov/arcgis/rest/services/Parcels/FeatureServer/0",
            baseWhere = "",
            zipField = "situs_zip",
            classField = "land_state_cd",
            fields = mapOf(
                "owner" to "py_owner_name", "address" to "situs_address", "zip" to "situs_zip",
                "mail1" to "py_address", "year" to "F1year_imprv", "class" to "land_state_cd",
                "use" to "land_type_desc", "value" to "market_value", "oid" to "OBJECTID"
            ),
            pageSize = 1000
        )

        /**
         * The StratMap layer covers all of Texas, so baseWhere narrows it by FIPS. The
         * single-county layers leave it blank.
         */
        fun stratmap(fips: String, county: String) = CountySource(
            id = "stratmap_$fips",
            label = "$county County records (Texas StratMap)",
            layerUrl = "https://feature.geographic.texas.gov/arcgis/rest/services/Parcels/stratmap_land_parcels_48_most_recent/MapServer/0",
            baseWhere = "fips = '$fips'",
            zipField = "situs_zip",
            classField = "stat_land_use",
            fields = mapOf(
                "owner" to "owner_name", "address" to "situs_addr",
                "number" to "situs_num", "street" to "situs_st_1", "city" to "situs_city",
                "zip" to "situs_zip",
                "mail1" to "mail_line1", "mail2" to "mail_line2",
                "mail_city" to "mail_city", "mail_state" to "mail_stat", "mail_zip" to "mail_zip",
                "year" to "year_built", "class" to "stat_land_use", "value" to "mkt_value",
                "oid" to "objectid"
            ),
            pageSize = 1000
        )

        /** The market's county record source(s), in the order they are tried; empty for unknown markets. */
        fun forMarket(id: String): List<CountySource> = when (id) {
            "houston" -> listOf(HCAD, stratmap("48201", "Harris"))
            "dallas"  -> listOf(stratmap("48113", "Dallas"))
            "austin"  -> listOf(stratmap("48453", "Travis"), TRAVIS)
            else -> emptyList()
        }
    }

    // Whether this layer accepts the class filter: null until tried, then cached so later
    // pages go straight to the query that works.
    private var classFilterWorks: Boolean? = null

    private fun get(params: Map<String, String>): JSONObject {
        // Only values are URL-encoded; the keys are fixed ASCII names.
        val q = params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val conn = (serviceUrl("$layerUrl/query?$q").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 45000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "BrataLor/1.0 (Android)")
        }
        try {
            val code = conn.responseCode
            // errorStream may be null, which leaves the body empty.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.readText().orEmpty()
            if (code !in 200..299) throw CountyException("$label answered $code")
            val json = runCatching { JSONObject(body) }.getOrElse {
                throw CountyException("$label sent an unreadable reply")
            }
            // ArcGIS can report a query error inside a 2xx reply as an "error" object, so a
            // success status alone is not trusted.
            json.optJSONObject("error")?.let {
                throw CountyException("$label: ${it.optString("message").ifBlank { "query error" }}", it.optInt("code"))
            }
            return json
        } finally { conn.disconnect() }
    }

    /** One page of parcels in a ZIP, optionally narrowed by an extra where clause. */
    fun page(zip: String, offset: Int, extraWhere: String? = null): Page {
        // Each real field is requested once, even if several common names map to it.
        val out = fields.values.toSet().joinToString(",")
        val json = when (classFilterWorks) {
            // Class filter known to fail for this county — never probe it again, so a
            // genuine failure in the ZIP/offset query is surfaced as itself.
            false -> pageRun(out, offset, zip, extraWhere, withClass = false)
            else -> try {
                // An untried filter (null) is probed first. Success pins it to true for every
                // later page.
                pageRun(out, offset, zip, extraWhere, withClass = true).also { classFilterWorks = true }
            } catch (e: CountyException) {
                // Once the filter has worked on this instance, a failure is not blamed on the
                // class field.
                if (classFilterWorks == true) throw e       // proven field — this is a real error
                // Any failure on the first probe turns the filter off for the rest of this
                // instance's life.
                classFilterWorks = false                    // bad field name — try without it
                pageRun(out, offset, zip, extraWhere, withClass = false)
            }
        }
        val feats = json.optJSONArray("features") ?: JSONArray()
        val rows = ArrayList<Map<String, Any?>>()
        for (i in 0 until feats.length()) {
            // Features without an attributes object are skipped, not returned as empty rows.
            val a = feats.getJSONObject(i).optJSONObject("attributes") ?: continue
            // Every row holds every common name. The value is null when the attribute is absent or
            // JSON null.
            rows += fields.mapValues { (_, f) -> if (a.isNull(f)) null else a.opt(f) }
        }
        // A full page counts as "more" even when the server omits exceededTransferLimit, so with
        // pageSize 1000 a final page of exactly 1000 rows still reports more and the next call
        // returns an empty page.
        val more = json.optBoolean("exceededTransferLimit", false) || rows.size >= pageSize
        return Page(rows, more)
    }

    private fun pageRun(out: String, offset: Int, zip: String, extraWhere: String?, withClass: Boolean): JSONObject {
        val clause = listOfNotNull(
            baseWhere.takeIf(String::isNotBlank),
            "$zipField LIKE '${zip.replace("'", "''")}%'",
            // Land class filter applied on the server: class codes starting with A1.
            if (withClass) "$classField LIKE 'A1%'" else null,
            extraWhere
        ).joinToString(" AND ")
        // Offset paging needs a fixed sort order, or rows can repeat or be skipped between pages.
        // OBJECTID is the fallback when no "oid" mapping exists.
        return get(mapOf("where" to clause, "outFields" to out, "returnGeometry" to "false",
            "orderByFields" to (fields["oid"] ?: "OBJECTID"),
            "resultOffset" to "$offset", "resultRecordCount" to "$pageSize", "f" to "json"))
    }

    /** Parcels in a ZIP whose address contains the given street name. */
    fun street(zip: String, streetName: String): Page {
        // Without an address mapping no street search is possible.
        val f = fields["address"] ?: return Page(emptyList(), false)
        val safe = streetName.replace("'", "''")
        // Only the first page (offset 0) is returned. The name may appear anywhere in the address.
        return page(zip, 0, "UPPER($f) LIKE '%${safe.uppercase()}%'")
    }

    /**
     * The ZIP this county's parcel records carry at a point — spatial and BEST-EFFORT.
     * Returns the FIRST nearby record whose zip looks usable — not the first record that
     * intersects — and null when none does.
     */
    fun zipAt(lat: Double, lon: Double): String? {
        // The half-width is in degrees. 0.004 gives a box about 0.9 km tall.
        val d = 0.004
        // The query needs some where clause, so "1=1" stands in when there is no county scope.
        val json = get(mapOf("where" to baseWhere.ifBlank { "1=1" },
            "geometry" to "${lon - d},${lat - d},${lon + d},${lat + d}",
            "geometryType" to "esriGeometryEnvelope", "inSR" to "4326",
            "spatialRel" to "esriSpatialRelIntersects", "outFields" to zipField,
            "returnGeometry" to "false", "resultRecordCount" to "10", "f" to "json"))
        val a = json.optJSONArray("features") ?: return null
        for (i in 0 until a.length()) {
            val z = a.getJSONObject(i).optJSONObject("attributes")?.opt(zipField)
                ?.toString()?.filter(Char::isDigit)?.take(5)
            if (z?.length == 5) return z        // first REAL zip, not first intersecting record
        }
        return null
    }
}
