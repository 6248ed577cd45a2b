/*
 * Holds one market's id, names, default count, ZIP and area-code lists, and appraisal district.
 */
package com.bratalor.app

class Market(
    val id: String,
    val name: String,
    val county: String,
    val defaultCount: Int,
    val zips: List<String>,
    val areaCodes: List<String>,
    val cadName: String,
    val cadUrl: String,
)
