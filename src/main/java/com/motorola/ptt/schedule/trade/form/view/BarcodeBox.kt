/*
 * Custom view that paints a scanner overlay in onDraw: translucent theme-colored bands above 30%
 * and below 70% of the height plus the action bar size, a bold white hint near the bottom, and a
 * theme-colored line across the middle. One Paint is reused, and its style and color are reset
 * before each step.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View

import androidx.core.content.ContextCompat

import com.motorola.ptt.R

class BarcodeBox(context: Context) : View(context) {

    private val paint = Paint()
    private val outValue = TypedValue()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // resolveAttribute returns false when the theme lacks actionBarSize, so the offset is 0.
        // With height 1000 and a 56px bar, the top band ends at 316.8, the bottom band starts at
        // 739.2 and the line sits at 528.
        val actionBarSize = if (context.theme.resolveAttribute(
                android.R.attr.actionBarSize,
                outValue,
                true
            )
        ) {
            TypedValue.complexToDimensionPixelSize(
                outValue.data,
                resources.displayMetrics
            ).toFloat()
        } else {
            0f
        }
        val barcodeHint = context.resources.getString(R.string.hint_barcode)
        val color = ContextCompat.getColor(context, R.color.theme_color)
        paint.style = Paint.Style.FILL
        // The packed theme color is split into red, green and blue bytes and redrawn at alpha 102
        // of 255, about 40% opacity.
        paint.setARGB(102, color shr 16 and 0xFF, color shr 8 and 0xFF, color and 0xFF)
        // Bands start 16px left of the view and end 16px right of it, and the bottom band runs
        // 16px below its height.
        val margin = 16f
        // Translucent overlays above and below the scanning area
        canvas.drawRect(-margin, 0f, width + margin, ((height + actionBarSize) * 0.3).toFloat(), paint)
        canvas.drawRect(-margin, ((height + actionBarSize) * 0.7).toFloat(), width + margin, height + margin, paint)

        paint.color = Color.WHITE
        paint.textSize = 24f
        paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        canvas.drawText(barcodeHint, margin * 2f, (height * 0.85).toFloat() + margin, paint)

        // The line draws with stroke style, so the fill settings from the bands and text no longer
        // apply.
        paint.style = Paint.Style.STROKE
        paint.color = color
        paint.strokeWidth = 4f
        canvas.drawLine(
            0f,
            ((height + actionBarSize) * 0.5).toFloat(),
            width.toFloat(),
            ((height + actionBarSize) * 0.5).toFloat(),
            paint
        )
    }
}
