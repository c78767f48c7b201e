/*
 * Replaces the spanned text with its own drawing. getSize widens the span to fit the outline, and
 * draw paints the text twice with the paint the layout passes in, then restores that paint.
 */
package io.brivenia.bondapp.shared.spannable

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws the spanned text filled with [textColor] and outlined with [strokeColor], the outline
 * [strokeWidth] pixels wide. Without a textColor the fill keeps the paint's own color.
 */
class OutlineSpan(
    private val strokeColor: Int,
    private val strokeWidth: Float,
    private val textColor: Int?
) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Filling fm with the paint's own metrics keeps the line height the same as for unspanned
        // text.
        fm?.let { paint.getFontMetricsInt(it) }
        // The stroke reaches half its width beyond each side of the glyphs, so the full width is
        // added. For example, strokeWidth 4 adds 4 pixels, and draw starts the text 2 pixels in.
        return (paint.measureText(text, start, end) + strokeWidth).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        // The paint is shared with the rest of the text, so its style, color and stroke width are
        // saved here and restored at the end.
        val originalStyle = paint.style
        val originalColor = paint.color
        val originalStrokeWidth = paint.strokeWidth
        val textX = x + strokeWidth / 2

        // The outline is drawn first, so the fill covers its inner half.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = strokeColor
        canvas.drawText(text, start, end, textX, y.toFloat(), paint)

        paint.style = Paint.Style.FILL
        paint.color = textColor ?: originalColor
        canvas.drawText(text, start, end, textX, y.toFloat(), paint)

        paint.style = originalStyle
        paint.color = originalColor
        paint.strokeWidth = originalStrokeWidth
    }
}
