/*
 * Builds a custom dialog button by inflating a fixed layout into this ConstraintLayout. Its inner
 * TextView gets its text from the XML attribute when the view is created, or later through
 * setText.
 */
package com.motorola.ptt.dialogs.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.motorola.ptt.R

class ThemeDialogButton(
    context: Context,
    attrs: AttributeSet? = null,
) : ConstraintLayout(context, attrs) {


    init {
        inflate(context, R.layout.custom_dialog_button, this)
        attrs?.let { attributeSet ->
            val typedArray = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.ThemeDialogButton,
                0,
                0
            )
            // Index 0 is the first attribute declared in the ThemeDialogButton styleable.
            val textButton = typedArray.getString(0)
            val tvButton = findViewById<TextView>(R.id.text_view_button)
            // A missing attribute gives null, which the TextView shows as empty text.
            textButton.let { text -> tvButton.text = text }
            typedArray.recycle()
        }
    }

    fun setText(textButton: String){
        val tvButton = findViewById<TextView>(R.id.text_view_button)
        tvButton.text = textButton
    }

    class ThemeDialogButton_2(
        context: Context,
        attrs: AttributeSet? = null,
    ) : ConstraintLayout(context, attrs)

}
