/*
 * Draws a named outline icon as an Android Drawable. draw fits a 24-unit square into the bounds by
 * scaling it evenly and centring it. A when on the name then issues path, line, arc and circle
 * calls in grid units, all through one shared stroke Paint whose width is also in grid units.
 * setAlpha and setColorFilter change that Paint, so they apply to every later draw. The canvas is
 * saved before the transform and restored after it, so the caller's canvas keeps its own state.
 */
package com.bratalor.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** A monoline icon drawn in 24x24 grid coordinates. An unknown name draws a filled dot in the middle. */
class LineIcon(private val name: String, private val color: Int, private val sizePx: Int) : Drawable() {
    /**
     * Inside apply, a bare color is the Paint's own property, so the icon's colour is named through
     * this@LineIcon.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Round caps and joins soften line ends and path corners; STROKE is the baseline style
        // that the filled cases switch away from and then back to.
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; this.color = this@LineIcon.color
    }
    /**
     * The reported size is sizePx in both directions, so layouts that use the intrinsic size get a
     * square icon; draw itself works from the actual bounds.
     */
    override fun getIntrinsicWidth() = sizePx
    override fun getIntrinsicHeight() = sizePx
    /**
     * Paint.alpha replaces the alpha part of the paint colour, so the alpha of the colour passed
     * in is lost once this is called.
     */
    override fun setAlpha(alpha: Int) { p.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
    /**
     * Always translucent, since only the strokes are painted and the rest of the bounds stays
     * see-through.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun draw(c: Canvas) {
        val b = bounds
        // Scale comes from the shorter side so the whole grid fits; for bounds of 48 by 36 px, k
        // is 36 / 24 = 1.5.
        val k = minOf(b.width(), b.height()) / 24f
        // Paired with restore at the end; without that pair the translate and scale would stay on
        // the caller's canvas.
        c.save()
        // Centres the scaled grid along the longer side: with 48 by 36 px bounds the grid is 36 px
        // wide, so x shifts by (48 - 36) / 2 = 6 and y by 0.
        c.translate(b.left + (b.width() - 24f * k) / 2f, b.top + (b.height() - 24f * k) / 2f)
        c.scale(k, k)      // from here on, 24x24 grid coordinates
        // Set on every draw and given in grid units, so it scales with k: at k = 1.5 the stroke is
        // 2.7 px.
        p.strokeWidth = 1.8f

        // Local helpers draw with the shared paint in grid units; rr uses a corner radius of 2.5
        // unless one is passed.
        fun rr(l: Float, t: Float, r: Float, bt: Float, rad: Float = 2.5f) =
            c.drawRoundRect(RectF(l, t, r, bt), rad, rad, p)
        fun ln(x1: Float, y1: Float, x2: Float, y2: Float) = c.drawLine(x1, y1, x2, y2, p)
        fun ci(x: Float, y: Float, r: Float) = c.drawCircle(x, y, r, p)

        // Names match exactly and case-sensitively. The 'more' case and the fallback switch the
        // shared paint to FILL, then set it back to STROKE; leaving it on FILL would make every
        // later icon drawn with this paint solid. Some arc rectangles reach past 24, but only
        // their upper halves are swept, so the drawn strokes stay inside the grid.
        when (name) {
            "folder" -> {
                // A closed outline with a tab: the top edge steps down from y 6 to y 8 between x 9
                // and x 11, then runs to the right side.
                val path = Path(); path.moveTo(3f,6f); path.lineTo(9f,6f); path.lineTo(11f,8f); path.lineTo(21f,8f)
                path.lineTo(21f,19f); path.lineTo(3f,19f); path.close(); c.drawPath(path, p)
            }
            "search" -> { ci(10.5f,10.5f,6f); ln(15f,15f,20f,20f) }
            "doc" -> {
                // A page whose top-right corner is cut diagonally from (14, 3) to (19, 8); the two
                // lines below are text rules of unequal length.
                val path = Path(); path.moveTo(6f,3f); path.lineTo(14f,3f); path.lineTo(19f,8f); path.lineTo(19f,21f); path.lineTo(6f,21f); path.close(); c.drawPath(path,p)
                ln(9f,13f,16f,13f); ln(9f,17f,14f,17f)
            }
            "clipboard" -> { rr(5f,5f,19f,21f); rr(9f,3f,15f,7f,1.5f); ln(9f,12f,15f,12f); ln(9f,16f,13f,16f) }
            "calculator" -> { rr(5f,3f,19f,21f); rr(8f,6f,16f,9.5f,1f)
                // A radius of 0.6 is less than half the 1.8 stroke, so each stroked circle renders
                // as a solid dot of radius 0.6 + 0.9 = 1.5 grid units.
                ci(9f,13.5f,0.6f); ci(12f,13.5f,0.6f); ci(15f,13.5f,0.6f); ci(9f,17.5f,0.6f); ci(12f,17.5f,0.6f); ci(15f,17.5f,0.6f) }
            "plus" -> { ln(12f,5f,12f,19f); ln(5f,12f,19f,12f) }
            "x" -> { ln(6f,6f,18f,18f); ln(18f,6f,6f,18f) }
            "refresh" -> { c.drawArc(RectF(5f,5f,19f,19f), -60f, 300f, false, p); ln(16.5f,3.5f,17f,7.5f); ln(17f,7.5f,13f,7.8f) }
            "mic" -> { rr(9f,3f,15f,14f,3f); c.drawArc(RectF(5.5f,7f,18.5f,17.5f),0f,180f,false,p); ln(12f,17.5f,12f,21f) }
            "lock" -> { rr(5f,11f,19f,20f); c.drawArc(RectF(8f,4f,16f,14f),180f,180f,false,p); ln(8f,9f,8f,11f); ln(16f,9f,16f,11f) }
            "check" -> { ln(5f,12.5f,10f,17.5f); ln(10f,17.5f,19f,7f) }
            "link" -> { rr(3f,9f,13f,15f,3f); rr(11f,9f,21f,15f,3f) }
            "card" -> { rr(3f,6f,21f,18f); ln(3f,10f,21f,10f); ln(6f,14.5f,10f,14.5f) }
            "pen" -> { val path = Path(); path.moveTo(15f,4f); path.lineTo(20f,9f); path.lineTo(9f,20f); path.lineTo(4f,20f); path.lineTo(4f,15f); path.close(); c.drawPath(path,p); ln(13f,6f,18f,11f) }
            "download" -> { ln(12f,4f,12f,15f); ln(7.5f,10.5f,12f,15f); ln(16.5f,10.5f,12f,15f); ln(5f,20f,19f,20f) }
            "phone" -> { rr(7f,3f,17f,21f); ln(11f,18f,13f,18f) }
            "mail" -> { rr(3f,6f,21f,18f); ln(3.5f,7f,12f,13f); ln(12f,13f,20.5f,7f) }
            "calendar" -> { rr(4f,5f,20f,20f); ln(4f,10f,20f,10f); ln(8f,3f,8f,7f); ln(16f,3f,16f,7f) }
            "chart" -> { ln(4f,20f,20f,20f); ln(7f,20f,7f,13f); ln(12f,20f,12f,7f); ln(17f,20f,17f,10f) }
            "people" -> { ci(9f,8f,3.2f); ci(16.5f,9f,2.6f); c.drawArc(RectF(3f,13f,15f,25f),180f,180f,false,p); c.drawArc(RectF(13f,14f,21f,22f),200f,160f,false,p) }
            "user" -> { ci(12f,8f,3.8f); c.drawArc(RectF(4.5f,13.5f,19.5f,28.5f),180f,180f,false,p) }
            "tag" -> { val path = Path(); path.moveTo(3f,4f); path.lineTo(11f,4f); path.lineTo(20f,13f); path.lineTo(13f,20f); path.lineTo(4f,11f); path.close(); c.drawPath(path,p); ci(8f,8.5f,1.2f) }
            "trash" -> { ln(4f,6f,20f,6f); rr(6.5f,6f,17.5f,21f,2f); ln(10f,3f,14f,3f) }
            "wallet" -> { rr(3f,6f,21f,19f); ln(3f,9f,18f,9f); ci(16.5f,14f,1f) }
            "globe" -> { ci(12f,12f,8.5f); c.drawOval(RectF(8f,3.5f,16f,20.5f),p); ln(3.5f,12f,20.5f,12f) }
            "star" -> {
                // A ten-point outline alternating between outer radius 8.5 and inner radius 3.8
                // around (12, 12.5), with the inner points offset by 36 degrees.
                val path = Path()
                for (i in 0 until 5) {
                    // Angles start at -90 degrees, which points straight up because screen y grows
                    // downward; for i = 0 the outer point is (12, 4) and the inner one about
                    // (14.2, 9.4).
                    val a1 = Math.toRadians((-90 + i*72).toDouble())
                    val a2 = Math.toRadians((-54 + i*72).toDouble())
                    val x1 = 12f + 8.5f*Math.cos(a1).toFloat(); val y1 = 12.5f + 8.5f*Math.sin(a1).toFloat()
                    val x2 = 12f + 3.8f*Math.cos(a2).toFloat(); val y2 = 12.5f + 3.8f*Math.sin(a2).toFloat()
                    // Only the first outer point starts the path; each later outer point continues
                    // from the previous inner point.
                    if (i==0) path.moveTo(x1,y1) else path.lineTo(x1,y1)
                    path.lineTo(x2,y2)
                }
                // close joins the last inner point back to the top point.
                path.close(); c.drawPath(path,p)
            }
            "bank" -> { val path = Path(); path.moveTo(3f,9f); path.lineTo(12f,4f); path.lineTo(21f,9f); path.close(); c.drawPath(path,p)
                // Four columns spaced 4 units apart sit under the roof triangle, above a base line
                // at y 20.
                ln(6f,11f,6f,17f); ln(10f,11f,10f,17f); ln(14f,11f,14f,17f); ln(18f,11f,18f,17f); ln(3f,20f,21f,20f) }
            "book" -> { val path = Path(); path.moveTo(4f,5f); path.lineTo(10f,5f); path.quadTo(12f,5f,12f,7f); path.lineTo(12f,20f); path.quadTo(12f,18f,10f,18f); path.lineTo(4f,18f); path.close(); c.drawPath(path,p)
                // The left path already strokes the spine from y 7 to y 20, so the second moveTo
                // skips over it instead of drawing it twice; this path is left open.
                val p2 = Path(); p2.moveTo(20f,5f); p2.lineTo(14f,5f); p2.quadTo(12f,5f,12f,7f); p2.moveTo(12f,20f); p2.quadTo(12f,18f,14f,18f); p2.lineTo(20f,18f); p2.lineTo(20f,5f); c.drawPath(p2,p) }
            "send" -> { val path = Path(); path.moveTo(4f,12f); path.lineTo(20f,4f); path.lineTo(14f,20f); path.lineTo(11f,13f); path.close(); c.drawPath(path,p) }
            "flag" -> { ln(5f,21f,5f,4f); val path = Path(); path.moveTo(5f,4f); path.lineTo(18f,4f); path.lineTo(15f,8.5f); path.lineTo(18f,13f); path.lineTo(5f,13f); c.drawPath(path,p) }
            "receipt" -> { val path = Path(); path.moveTo(6f,3f); path.lineTo(18f,3f); path.lineTo(18f,21f); path.lineTo(15f,19f); path.lineTo(12f,21f); path.lineTo(9f,19f); path.lineTo(6f,21f); path.close(); c.drawPath(path,p)
                ln(9f,8f,15f,8f); ln(9f,12f,15f,12f) }
            "compare" -> { ln(4f,8f,18f,8f); ln(15f,5f,18f,8f); ln(15f,11f,18f,8f); ln(20f,16f,6f,16f); ln(9f,13f,6f,16f); ln(9f,19f,6f,16f) }
            "music" -> { ln(9f,17f,9f,5f); ln(9f,5f,19f,3.5f); ln(19f,3.5f,19f,15f); ci(6.5f,17.5f,2.5f); ci(16.5f,15.5f,2.5f) }
            "camera" -> { rr(3f,7f,21f,19f); ci(12f,13f,3.5f); ln(8f,7f,9.5f,4.5f); ln(9.5f,4.5f,14.5f,4.5f); ln(14.5f,4.5f,16f,7f) }
            "briefcase" -> { rr(3f,7f,21f,19f); rr(9f,4f,15f,7f,1.5f); ln(3f,12f,21f,12f) }
            "block" -> { ci(12f,12f,8.5f); ln(6f,6f,18f,18f) }
            "gear" -> { ci(12f,12f,3f); for (i in 0 until 8) { val a = Math.toRadians(i*45.0); ln(12f+6f*Math.cos(a).toFloat(),12f+6f*Math.sin(a).toFloat(),12f+8.5f*Math.cos(a).toFloat(),12f+8.5f*Math.sin(a).toFloat()) }; ci(12f,12f,6f) }
            "home" -> { val path = Path(); path.moveTo(4f,11f); path.lineTo(12f,4f); path.lineTo(20f,11f); path.lineTo(20f,20f); path.lineTo(4f,20f); path.close(); c.drawPath(path,p) }
            "home2" -> { val path = Path(); path.moveTo(4f,11f); path.lineTo(12f,4f); path.lineTo(20f,11f); path.lineTo(20f,20f); path.lineTo(4f,20f); path.close(); c.drawPath(path,p)
                // The door stands on the floor line at y 20, inside the same house outline as
                // 'home'.
                rr(10f,14f,14f,20f,1f) }
            "more" -> { p.style = Paint.Style.FILL; c.drawCircle(5.5f,12f,1.6f,p); c.drawCircle(12f,12f,1.6f,p); c.drawCircle(18.5f,12f,1.6f,p); p.style = Paint.Style.STROKE }
            "back" -> { ln(15f,5f,8f,12f); ln(8f,12f,15f,19f) }
            "clock" -> { ci(12f,12f,8.5f); ln(12f,7f,12f,12f); ln(12f,12f,15.5f,14f) }
            "pin" -> { val path = Path(); path.moveTo(12f,21f); path.cubicTo(6f,14f,5f,11f,5f,9.5f); path.cubicTo(5f,5.5f,8.2f,3f,12f,3f); path.cubicTo(15.8f,3f,19f,5.5f,19f,9.5f); path.cubicTo(19f,11f,18f,14f,12f,21f); c.drawPath(path,p); ci(12f,9.5f,2.5f) }
            "shield" -> { val path = Path(); path.moveTo(12f,3f); path.lineTo(19f,6f); path.lineTo(19f,11f); path.cubicTo(19f,16f,15.5f,19.5f,12f,21f)
                // Mirrors the curve on the right side and closes back to the peak at (12, 3).
                path.cubicTo(8.5f,19.5f,5f,16f,5f,11f); path.lineTo(5f,6f); path.close(); c.drawPath(path,p) }
            "target" -> { ci(12f,12f,8.5f); ci(12f,12f,4.5f); ci(12f,12f,1f) }
            "ticket" -> { val path = Path(); path.moveTo(3f,7f); path.lineTo(21f,7f); path.lineTo(21f,10f); path.quadTo(19f,12f,21f,14f); path.lineTo(21f,17f)
                // The side notches are quadratic curves whose deepest point lies 1 unit inward,
                // for example (21 + 2 * 19 + 21) / 4 = 20 on the right; the line at x 14 splits
                // the ticket.
                path.lineTo(3f,17f); path.lineTo(3f,14f); path.quadTo(5f,12f,3f,10f); path.close(); c.drawPath(path,p); ln(14f,7f,14f,17f) }
            "disc" -> { ci(12f,12f,8.5f); ci(12f,12f,2.5f) }
            "film" -> { rr(4f,4f,20f,20f); ln(8f,4f,8f,20f); ln(16f,4f,16f,20f); ln(4f,12f,20f,12f) }
            "list" -> { ln(8f,6f,20f,6f); ln(8f,12f,20f,12f); ln(8f,18f,20f,18f); ci(4.5f,6f,0.8f); ci(4.5f,12f,0.8f); ci(4.5f,18f,0.8f) }
            "scale" -> { ln(12f,4f,12f,20f); ln(7f,20f,17f,20f); ln(5f,7f,19f,7f)
                // Each pan is the lower half of an ellipse, because Android measures angles
                // clockwise from 3 o'clock, so 0 to 180 degrees passes through the bottom.
                c.drawArc(RectF(2.5f,9f,9.5f,15f),0f,180f,false,p); c.drawArc(RectF(14.5f,9f,21.5f,15f),0f,180f,false,p)
                // The hanging lines run from the beam ends at x 5 and x 19 to the pan rims at y
                // 12, the ellipses' middle height.
                ln(5f,7f,3f,12f); ln(5f,7f,9f,12f); ln(19f,7f,15f,12f); ln(19f,7f,21f,12f) }
            "warning" -> { val path = Path(); path.moveTo(12f,4f); path.lineTo(21f,19f); path.lineTo(3f,19f); path.close(); c.drawPath(path,p)
                // A 0.4 radius with a 1.8 stroke draws a solid dot of radius 1.3 below the bar.
                ln(12f,10f,12f,13.5f); ci(12f,16.3f,0.4f) }
            else -> { p.style = Paint.Style.FILL; c.drawCircle(12f,12f,3f,p); p.style = Paint.Style.STROKE }
        }
        // Undoes the translate and scale set after save; the paint's style is already back to
        // STROKE by this point.
        c.restore()
    }
}
