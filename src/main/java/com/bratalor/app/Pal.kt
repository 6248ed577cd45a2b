/*
 * Holds the app's colours as ARGB ints that only init can set, and can put a new alpha into a
 * colour.
 */
package com.bratalor.app

import android.graphics.Color

/** Dark-only palette. */
object Pal {
    var dark = true
        private set

    var BG = 0
        private set
    var SURFACE = 0
        private set
    var SURFACE2 = 0
        private set
    var FIELD = 0
        private set
    var LINE = 0
        private set
    var TEXT = 0
        private set
    var SUB = 0
        private set
    var ACCENT = 0
        private set
    var GREEN = 0
        private set
    var RED = 0
        private set
    var ORANGE = 0
        private set
    var BLUE = 0
        private set

    /**
     * Fills in the colours when the object is first used, so readers never see the zero defaults.
     */
    init {
        init(true)
    }

    fun init(isDark: Boolean) {
        // Always applies the dark palette, whatever isDark says.
        dark = true
        BG = 0xFF0A1322.toInt()
        SURFACE = 0xFF111D33.toInt()
        SURFACE2 = 0xFF182842.toInt()
        FIELD = 0xFF0D1729.toInt()
        LINE = 0xFF22345A.toInt()
        TEXT = 0xFFFFFFFF.toInt()
        SUB = 0xFF95A5C0.toInt()
        ACCENT = 0xFF4D8EF7.toInt()
        GREEN = 0xFF34C58A.toInt()
        RED = 0xFFF0605D.toInt()
        ORANGE = 0xFFF4B740.toInt()
        BLUE = 0xFF7FB0FF.toInt()
    }

    /**
     * Keeps the colour's red, green and blue and replaces its alpha with a times 255, clamped to
     * 0..255; a=0.5 gives 127 and a=2 gives 255.
     */
    fun alpha(c: Int, a: Float): Int =
        Color.argb((a * 255).toInt().coerceIn(0, 255), Color.red(c), Color.green(c), Color.blue(c))
}
