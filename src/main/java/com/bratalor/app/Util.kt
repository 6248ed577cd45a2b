package com.bratalor.app

import android.content.Context
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** "2145551234" → "(214) 555-1234"; anything that isn't 10 digits is shown as it is. */
fun prettyPhone(number: String): String =
    if (number.length == 10) "(${number.take(3)}) ${number.substring(3, 6)}-${number.substring(6)}" else number

/** Dollars with cents, e.g. "$10.00". */
fun money(amount: Double): String = String.format(Locale.US, "$%,.2f", amount)

fun dpf(c: Context, dp: Float): Float = dp * c.resources.displayMetrics.density

/**
 * The outside services' URL, with scheme and host replaced by the system property bratalor.host
 * when it is set (tests and the start point it at the stand-ins), else as written.
 */
fun serviceUrl(url: String): URL =
    URL(System.getProperty("bratalor.host")?.let { url.replaceFirst(Regex("^https?://[^/]+"), it.trimEnd('/')) } ?: url)

/** "Wed Dec 16, 10:00 AM" in the phone's zone. */
fun whenText(ms: Long): String = DateTimeFormatter.ofPattern("EEE MMM d, h:mm a").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/** "Dec 16": the English month's first three letters and the day. */
fun monthDay(d: LocalDate): String = "${d.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)} ${d.dayOfMonth}"

/** The phone's calendar day of a time. */
fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
