/*
 * Extension helpers for Android views: click handling through SafeClickListener, either on one
 * view or on every view a ConstraintLayout Group references, plus an EditText icon, a text-change
 * callback and a Boolean-to-visibility mapping.
 */
package com.motorola.ptt.util

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import com.motorola.ptt.SafeClickListener

inline fun View.setSafeOnClickListener(crossinline onSafeClick: (View) -> Unit) {
    val safeClickListener =
        SafeClickListener { onSafeClick(it) }
    setOnClickListener(safeClickListener)
}

fun Group.setOnAllClickListener(listener: View.OnClickListener) {
    // Ids are looked up from the root view, so views not found in the hierarchy are skipped, and
    // the Group itself gets no listener.
    referencedIds.forEach { id ->
        rootView.findViewById<View>(id)?.setOnClickListener(listener)
    }
}

inline fun Group.setSafeOnClickListenerOnAll(crossinline onSafeClick: (View) -> Unit) {
    // Each view gets its own SafeClickListener instance.
    referencedIds.toList().mapNotNull { id -> rootView.findViewById<View>(id) }
        .forEach {
            it.setSafeOnClickListener { onSafeClick(it) }
        }
}

fun EditText.setIcon(@DrawableRes drawableRes: Int) {
    val drawable = ContextCompat.getDrawable(context, drawableRes)
    // setCompoundDrawables uses the drawable's existing bounds, so they are set to its intrinsic
    // size first; a null drawable clears the right slot.
    drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    this.setCompoundDrawables(null, null, drawable, null)
}

fun EditText.onTextChanged(onChange: (String) -> Unit) = this.addTextChangedListener(object :
    TextWatcher {
    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on every edit with the whole current text.
        onChange(s.toString())
    }
})

/**
 * For example, true gives VISIBLE, false gives GONE, and false.toVisibility(true) gives INVISIBLE.
 */
fun Boolean.toVisibility(isInvisible: Boolean = false): Int =
    if (this) {
        View.VISIBLE
    } else {
        if (isInvisible) {
            View.INVISIBLE
        } else {
            View.GONE
        }
    }
