/*
 * Draws a rounded bar whose filled part shows a fraction from 0 to 1. The set method moves the
 * fraction, with or without animation, and onDraw paints the track before the fill.
 */
package com.bratalor.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator

/** Animated progress bar. */
class Meter(context: Context) : View(context) {
    private var frac = 0f
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val r = RectF()
    var color = Pal.ACCENT

    fun set(f: Float, animate: Boolean = true) {
        val target = f.coerceIn(0f, 1f)
        if (!animate) { frac = target; invalidate(); return }
        // Animates from the fraction shown now to the target over 350 ms and redraws on each
        // frame.
        ValueAnimator.ofFloat(frac, target).apply {
            duration = 350
            interpolator = DecelerateInterpolator()
            addUpdateListener { frac = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onDraw(c: Canvas) {
        val h = height.toFloat(); val w = width.toFloat()
        bg.color = Pal.LINE
        fg.color = color
        r.set(0f, 0f, w, h)
        c.drawRoundRect(r, h / 2, h / 2, bg)
        if (frac <= 0f) return
        // The fill is never narrower than h, so its rounded ends stay a full circle; with w=200,
        // h=10 and frac=0.02 the width is 4, which is widened to 10.
        r.set(0f, 0f, (w * frac).coerceAtLeast(h), h)
        c.drawRoundRect(r, h / 2, h / 2, fg)
    }
}
