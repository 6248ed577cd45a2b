/*
 * Draws a fixed-size circular score gauge. onMeasure sets a square from sizeDp, and onDraw derives
 * the stroke, arc and text sizes from the actual side length.
 */
package com.bratalor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/** Round 0–100 badge whose filled arc is green ≥70, orange ≥45, and muted below. */
class ScoreBadge(context: Context, private val score: Int, private val sizeDp: Float) : View(context) {
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val num = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    private val box = RectF()

    override fun onMeasure(w: Int, h: Int) {
        // The parent's measure specs are ignored.
        val s = dpf(context, sizeDp).toInt(); setMeasuredDimension(s, s)
    }

    override fun onDraw(canvas: Canvas) {
        val s = minOf(width, height).toFloat()
        val sw = s * 0.09f
        // The box is inset by the stroke width, so the centered stroke stays inside the view.
        box.set(sw, sw, s - sw, s - sw)
        track.strokeWidth = sw; arc.strokeWidth = sw
        track.color = Pal.LINE
        arc.color = when {
            score >= 70 -> Pal.GREEN
            score >= 45 -> Pal.ORANGE
            else -> Pal.SUB
        }
        canvas.drawArc(box, 0f, 360f, false, track)
        // The arc starts at 12 o'clock. A score of 70 sweeps 252 degrees and 100 sweeps a full
        // circle. The color uses the unclamped score.
        canvas.drawArc(box, -90f, score.coerceIn(0, 100) * 3.6f, false, arc)
        num.color = Pal.TEXT; num.textSize = s * 0.34f
        // Shifting the baseline down by 0.36 of the text size roughly centers the digits.
        canvas.drawText(score.toString(), s / 2f, s / 2f + num.textSize * 0.36f, num)
    }
}
