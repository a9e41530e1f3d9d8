package com.motorola.ptt.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

private const val COMPOUND_DRAWABLE_RIGHT_INDEX = 2

fun EditText.onRightDrawableClicked(onClicked: (EditText) -> Unit) {
    this.setOnTouchListener { view, motionEvent ->
        if (view is EditText) {
            // A touch counts as a click on the right drawable when its x lies in the right padding
            // strip, which totalPaddingRight measures including the compound drawable.
            if (motionEvent.x >= view.width - view.totalPaddingRight) {
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    onClicked(this)
                }
                // Every touch in that strip is consumed so the field's own touch handling skips
                // it, but the callback fires only on ACTION_UP, giving one call per tap.
                true
            } else false
        } else false
    }
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke("$editable")
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Tries to update the clearDrawable when the text changes, or when the drawable is clicked.
 * It takes two callbacks: one that is called when the text is changed to a non-empty value and another
 * one that is called when the user has clicked on the clearDrawable
 */
fun EditText.makeClearableEditText(
        onIsNotEmpty: (() -> Unit)?,
        onCanceled: (() -> Unit)?,
        clearDrawable: Drawable
) {
    val view = this

    // setCompoundDrawables draws with the drawable's existing bounds, so clearDrawable needs its
    // bounds set beforehand.
    fun updateRightDrawable() =
            view.setCompoundDrawables(
                    null,
                    null,
                    if (text.isNotEmpty()) clearDrawable else null,
                    null
            )

    // Sets the icon once up front so text that is already present shows the clear drawable before
    // any edit.
    updateRightDrawable()

    afterTextChanged {
        if (it.isNotEmpty()) onIsNotEmpty?.invoke()
        updateRightDrawable()
    }

    onRightDrawableClicked {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        it.text.clear()
        // Clearing the text also fires afterTextChanged with an empty string, which hides the icon
        // and skips onIsNotEmpty.
        it.setCompoundDrawables(null, null, null, null)
        onCanceled?.invoke()
        it.requestFocus()
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
    }
}

/**
 * Tries to update the clearDrawable when the text changes, or when the drawable is clicked.
 * It takes two callbacks: one that is called when the text is changed to a non-empty value and another
 * one that is called when the user has clicked on the clearDrawable
 */
fun EditText.makeClearableEditText(onIsNotEmpty: (() -> Unit)?, onCleared: (() -> Unit)?) {
    // Index 2 is the right drawable. If none is set, the field is left unchanged.
    this.compoundDrawables[COMPOUND_DRAWABLE_RIGHT_INDEX]?.also {
        this.makeClearableEditText(onIsNotEmpty, onCleared, it)
    }
}
