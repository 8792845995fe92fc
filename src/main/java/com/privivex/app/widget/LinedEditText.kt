/*
 * An EditText that draws a faint rule under each text line and keeps ruling the empty area below
 * at the line height, like notebook paper.
 */
package com.privivex.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class LinedEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private val lineRect = Rect()
    private val linePaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }

    override fun onDraw(canvas: Canvas) {
        // Keeps the text colour but sets its alpha to 0x33, about 20% opacity, so black text gives
        // 0x33000000.
        linePaint.color = (currentTextColor and 0x00FFFFFF) or 0x33000000
        val left = (scrollX + compoundPaddingLeft).toFloat()
        val right = (scrollX + width - compoundPaddingRight).toFloat()
        val step = lineHeight

        var baseline = extendedPaddingTop
        for (i in 0 until lineCount) {
            // getLineBounds returns the line's baseline, so each rule sits one pixel below the
            // text.
            baseline = getLineBounds(i, lineRect) + 1
            canvas.drawLine(left, baseline.toFloat(), right, baseline.toFloat(), linePaint)
        }

        if (step > 0) {
            val bottom = scrollY + height - compoundPaddingBottom
            // Rules the rest of the box from the last text line's baseline; with no lines it
            // starts at the top padding.
            baseline += step
            while (baseline <= bottom) {
                canvas.drawLine(left, baseline.toFloat(), right, baseline.toFloat(), linePaint)
                baseline += step
            }
        }

        // Called after the rules are drawn, so the text paints on top of them.
        super.onDraw(canvas)
    }
}
