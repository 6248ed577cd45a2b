package com.bratalor.app

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** A lead as the program makes one; phones are numbers in rank order. */
fun lead(vararg phones: String, owner: String = "Maria Lopez", address: String = "123 Oak St", year: Int? = 1985,
         zip: String = "77004", market: String = "houston", mail: String = "") =
    Lead(id = "id-$address", market = market, ownerName = owner, address = address, city = "Houston", state = "TX",
        zip = zip, yearBuilt = year, mailAddress = mail, source = "test records", verifiedOn = LocalDate.now(),
        propertyType = "Single-family home",
        phones = phones.mapIndexed { i, n -> Phone(n, "Mobile", false, false, i) })

fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun Activity.texts(): List<String> = views(window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

fun Activity.view(text: String): TextView =
    views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no \"$text\" in ${texts()}")

/** Taps a text as a user would: the tap lands on the nearest clickable view holding it. */
fun Activity.click(text: String) {
    var v: View = view(text)
    while (!v.isClickable && v.parent is View) v = v.parent as View
    v.performClick(); idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds, for work done on a background thread. */
fun waitFor(what: String, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (true) { idle(); if (ok()) return; if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what"); Thread.sleep(20) }
}

/** The stand-in server of stubs/, started once and pointed at through bratalor.host. */
val standIn: stubs.StandInServer by lazy {
    stubs.KeystoreStandIn.register()
    stubs.StandInServer().start().also { System.setProperty("bratalor.host", it.url) }
}

fun Activity.field(hint: String): android.widget.EditText =
    views(window.decorView).filterIsInstance<android.widget.EditText>().first { it.hint?.toString() == hint }
