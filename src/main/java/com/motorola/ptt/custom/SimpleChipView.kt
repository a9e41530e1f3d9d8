/*
 * A chip view that inflates a layout holding a status text, an icon and a background view, and
 * restyles each part from resource IDs. The init block reads the XML attributes and passes them
 * through the same public setters that callers use. Each setter looks up its child by ID on every
 * call and does nothing if that child is missing.
 */
package com.motorola.ptt.custom

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.motorola.ptt.R

class SimpleChipView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_simple_chip, this)
        attrs?.let {
            // The numeric indices passed to the getters are positions in the SimpleChipView
            // styleable array. Each getter falls back to its default when that attribute is
            // absent.
            val array = context.obtainStyledAttributes(it, R.styleable.SimpleChipView)
            array?.apply {
                setTextResource(getResourceId(5, R.string.error_label))
                setTextColorResource(getResourceId(6, R.color.WHITE))
                setImageResource(getResourceId(0, R.drawable.ic_schedule))
                setBackgroundShapeColorResource(getResourceId(3, R.color.GREY))
                setBackgroundShapeResource(getResourceId(2, R.drawable.rounded_shape_disabled))
                // A default of 1.0 leaves the background fully opaque.
                setBackgroundTransparency(getFloat(4, 1.0f))
                setImageVisible(getBoolean(1, false))
                // The TypedArray must be recycled after the last read.
                recycle()
            }
        }
    }

    fun setTextResource(text: Int) {
        val textView = findViewById<TextView>(R.id.textView_status)
        textView?.text = context.getString(text)
    }

    fun setTextColorResource(colorRes: Int) {
        val color = ContextCompat.getColor(context, colorRes)
        val textView = findViewById<TextView>(R.id.textView_status)
        textView?.setTextColor(color)
    }

    fun setImageResource(imageResource: Int) {
        val imageView = findViewById<ImageView>(R.id.imageView_status)
        imageView?.setImageResource(imageResource)
    }

    fun setImageVisible(isImageVisible: Boolean) {
        val imageView = findViewById<ImageView>(R.id.imageView_status)
        // GONE also frees the icon's space in the layout, so the text can take it.
        imageView?.visibility = if (isImageVisible) View.VISIBLE else View.GONE
    }

    fun setBackgroundShapeResource(src: Int) {
        val drawable: Drawable? = ContextCompat.getDrawable(context, src)
        drawable?.let {
            // Drawables that are not ShapeDrawable or GradientDrawable are ignored, and the current
            // background stays.
            if (it is ShapeDrawable || it is GradientDrawable) {
                val view = findViewById<View>(R.id.view_background)
                view?.background = it
            }
        }
    }

    /**
     * The value is used directly as alpha, so 1.0 is opaque and 0.0 invisible.
     */
    fun setBackgroundTransparency(transparency: Float) {
        val view = findViewById<View>(R.id.view_background)
        view?.alpha = transparency
    }

    fun setBackgroundShapeColorResource(colorResource: Int) {
        val color = ContextCompat.getColor(context, colorResource)
        val view = findViewById<View>(R.id.view_background)
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the shape's
        // outline stays. Nothing happens when there is no background.
        view?.background?.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP))
    }
}
