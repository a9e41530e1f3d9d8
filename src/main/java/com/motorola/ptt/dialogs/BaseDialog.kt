/*
 * Builds and shows a themed AlertDialog from the custom dialog_theme layout. The text, color,
 * listener and check-box setters only store values in fields. show() or showDialog() later
 * inflates a fresh layout, copies those fields into it, shows it, and then colors the dialog's
 * buttons. Because each show replaces both dialog and dialogView, isCheckBoxChecked(),
 * setProgress() and dismiss() act only on the most recently shown dialog and layout.
 */
package com.motorola.ptt.dialogs

import android.content.Context
import android.content.DialogInterface
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.motorola.ptt.R

class BaseDialog constructor (context: Context) : AlertDialog.Builder(context) {

  /**
   * Replaced on every show() or showDialog(). dismiss() and the default button listeners use
   * whichever dialog was stored last.
   */
  var dialog: AlertDialog = create()

  /**
   * Re-inflated on every show, so changes made to this view before a show are lost.
   */
  var dialogView: View = LayoutInflater.from(context).inflate(
    R.layout.dialog_theme,
    null
  )

  var title: String = ""

  var description: String = ""

  /**
   * When non-null, this is used instead of description in both show paths, and nothing here resets
   * it.
   */
  private var descriptionSpanned: Spanned? = null

  var checkBoxText: String = ""

  var positiveText: String = ""

  var negativeText: String = ""

  /**
   * Color resource ids, resolved with ContextCompat.getColor only when the dialog is shown.
   */
  var positiveColorRes: Int =
    R.color.theme_color

  var negativeColorRes: Int =
    R.color.theme_color

  var titleColorRes: Int =
    R.color.theme_color

  /**
   * Null makes the button simply dismiss the dialog.
   */
  var positiveListener: View.OnClickListener? = null

  var negativeListener: View.OnClickListener? = null

  /**
   * Makes a first dialog and layout and registers the layout with the builder. Both show methods
   * discard these and build new ones.
   */
  init {
    dialog = create()

    dialogView = LayoutInflater.from(context).inflate(
      R.layout.dialog_theme,
      null
    )
    setView(dialogView)
  }

  companion object {
    const val TAG = "BaseDialog"
    const val DEFAULT_MAX_PROGRESS = 100
  }

  /**
   * Shows the dialog through the builder. Unlike showDialog(), the title view stays visible even
   * when the title is empty.
   */
  override fun show(): AlertDialog {
    dialog = create()

    dialogView = LayoutInflater.from(context).inflate(
      R.layout.dialog_theme,
      null
    )
    super.setView(dialogView)

    dialogView.findViewById<TextView>(R.id.btn_positive).also {
      // The fallback reads the dialog field when the button is clicked, so it dismisses the dialog
      // stored by super.show() below rather than the one created above.
      it.setOnClickListener(positiveListener ?: View.OnClickListener { dialog.dismiss() })
      it.text = positiveText
    }
    dialogView.findViewById<TextView>(R.id.btn_negative).also {
      it.text = negativeText
      it.setOnClickListener(negativeListener ?: View.OnClickListener { dialog.dismiss() })
    }
    dialogView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_title).also {
      it.text = title
      it.setTextColor(ContextCompat.getColor(context, titleColorRes))
    }
    dialogView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description).also {
      if (descriptionSpanned != null) {
        it.text = descriptionSpanned
      } else {
        it.text = description
      }

    }
    dialogView.findViewById<CheckBox>(R.id.check_box).also {
      it.text = checkBoxText
      it.visibility = if (checkBoxText.isEmpty()) View.GONE else View.VISIBLE
    }

    // The builder creates and shows a new AlertDialog that carries dialogView, and it replaces the
    // stored one.
    dialog = super.show()

    // Colors are applied only after showing, when the dialog's own buttons exist.
    dialog.also {
      it.getButton(DialogInterface.BUTTON_POSITIVE)
        .setTextColor(ContextCompat.getColor(context, positiveColorRes))
      it.getButton(DialogInterface.BUTTON_NEGATIVE)
        .setTextColor(ContextCompat.getColor(context, negativeColorRes))
    }

    return dialog
  }

  /**
   * Unlike show(), this sets the layout on the created dialog itself rather than on the builder,
   * and it hides an empty title.
   */
  fun showDialog() {
    dialog = create()

    dialogView = LayoutInflater.from(context).inflate(
      R.layout.dialog_theme,
      null
    )
    dialog.setView(dialogView)

    dialogView.findViewById<TextView>(R.id.btn_positive).also { positiveTextView ->
      positiveTextView.setOnClickListener(positiveListener ?: View.OnClickListener { dialog.dismiss() })
      positiveTextView.text = positiveText
    }

    dialogView.findViewById<TextView>(R.id.btn_negative).also { negativeTextView ->
      negativeTextView.text = negativeText
      negativeTextView.setOnClickListener(negativeListener ?: View.OnClickListener { dialog.dismiss() })
    }

    dialogView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_title).also { titleTextView ->
      if (title.isEmpty()) {
        titleTextView.visibility = View.GONE
      } else {
        titleTextView.text = title
        titleTextView.setTextColor(ContextCompat.getColor(context, titleColorRes))
      }
    }

    dialogView.findViewById<TextView>(com.motorola.mototalk.R.id.text_view_description).also {
      if (descriptionSpanned != null) {
        it.text = descriptionSpanned
      } else {
        it.text = description
      }
    }

    dialogView.findViewById<CheckBox>(R.id.check_box).also {
      it.text = checkBoxText
      it.visibility = if (checkBoxText.isEmpty()) View.GONE else View.VISIBLE
    }

    dialog.show()
    dialog.also {
      it.getButton(DialogInterface.BUTTON_POSITIVE)
        .setTextColor(ContextCompat.getColor(context, positiveColorRes))
      it.getButton(DialogInterface.BUTTON_NEGATIVE)
        .setTextColor(ContextCompat.getColor(context, negativeColorRes))
    }
  }

  /**
   * These setters take effect only at the next show.
   */
  fun setTitleColor(colorRes: Int) {
    titleColorRes = colorRes
  }

  fun setPositiveColor(colorRes: Int) {
    positiveColorRes = colorRes
  }

  fun setNegativeColor(colorRes: Int) {
    negativeColorRes = colorRes
  }

  /**
   * Kotlin's Any?.toString() turns null into "null", so setTitle(null) displays the text "null".
   * The other CharSequence? setters behave the same way.
   */
  override fun setTitle(titleDialog: CharSequence?): BaseDialog {
    title = titleDialog.toString()
    return this
  }

  /**
   * Resolves the string resource immediately with the builder's context.
   */
  override fun setTitle(titleDialog: Int): AlertDialog.Builder {
    title = context.getString(titleDialog)
    return this
  }

  fun setDescription(descriptionDialog: Int): AlertDialog.Builder {
    description = context.getString(descriptionDialog)
    return this
  }

  fun setDescriptionSpanned(textSpan: Spanned): AlertDialog.Builder {
    descriptionSpanned = textSpan
    return this
  }


  fun setDescription(descriptionDialog: CharSequence?): AlertDialog.Builder {
    description = descriptionDialog.toString()
    return this
  }

  fun setCheckBoxText(checkBoxDialogText: Int): AlertDialog.Builder {
    checkBoxText = context.getString(checkBoxDialogText)
    return this
  }

  fun setCheckBoxText(checkBoxDialogText: CharSequence?): AlertDialog.Builder {
    checkBoxText = checkBoxDialogText.toString()
    return this
  }

  /**
   * Reads the check box in the latest inflated layout. It returns false if that layout has no
   * check box.
   */
  fun isCheckBoxChecked(): Boolean {
    return dialogView.findViewById<CheckBox?>(R.id.check_box)?.isChecked ?: false
  }

  fun setPositiveButton(
    text: CharSequence?,
    listener: View.OnClickListener? = null
  ): AlertDialog.Builder {
    positiveText = text.toString()
    positiveListener = listener
    return this
  }

  /**
   * Wraps the lambda in a View.OnClickListener that passes on the clicked view.
   */
  fun setPositiveButton(
    text: CharSequence?,
    onClick: (view: View) -> Unit
  ): AlertDialog.Builder {
    return this.setPositiveButton(text, View.OnClickListener {
      onClick(it)
    })
  }

  /**
   * Resolves the string resource, then delegates to the CharSequence overload.
   */
  fun setPositiveButton(text: Int, listener: View.OnClickListener? = null): AlertDialog.Builder {
    return setPositiveButton(this.context.getString(text), listener)
  }

  fun setPositiveButton(
    text: Int,
    onClick: (view: View) -> Unit
  ): AlertDialog.Builder {
    return this.setPositiveButton(text, View.OnClickListener {
      onClick(it)
    })
  }

  /**
   * Mirrors setPositiveButton. A null listener leaves the button dismissing the dialog.
   */
  fun setNegativeButton(
    text: CharSequence?,
    listener: View.OnClickListener? = null
  ): AlertDialog.Builder {
    negativeText = text.toString()
    negativeListener = listener

    return this
  }

  fun setNegativeButton(
    text: CharSequence?,
    onClick: (view: View) -> Unit
  ): AlertDialog.Builder {
    return setNegativeButton(text, View.OnClickListener {
      onClick(it)
    })
  }

  fun setNegativeButton(text: Int, listener: View.OnClickListener? = null): AlertDialog.Builder {
    return setNegativeButton(context.getString(text), listener)
  }

  fun setNegativeButton(
    text: Int,
    onClick: (view: View) -> Unit
  ): AlertDialog.Builder {
    return this.setNegativeButton(text, View.OnClickListener {
      onClick(it)
    })
  }

  /**
   * Dismisses only the last dialog stored by a show method.
   */
  fun dismiss() {
    dialog.dismiss()
  }

  /**
   * toInt() truncates toward zero, so setProgress(42.9, 99.5) shows 42 out of a maximum of 99.
   */
  fun setProgress(progress: Double?, total: Double? = null) {
    setProgress(progress?.toInt(), total?.toInt())
  }

  /**
   * Changes the current dialogView, so call it after showing. A later show inflates a new layout
   * with the default progress bar. For example, setProgress(30) sets max to 100 and shows 30,
   * setProgress(30, 60) fills half the bar, and setProgress(null) hides the bar.
   */
  fun setProgress(progress: Int?, total: Int? = null) {
    dialogView.findViewById<ProgressBar>(com.motorola.mototalk.R.id.progress_bar).also {
      if (progress != null) {
        if (total != null) {
          it.max = total
        } else {
          it.max = DEFAULT_MAX_PROGRESS
        }
        it.progress = progress
        it.visibility = View.VISIBLE
      } else {
        it.visibility = View.GONE
      }

    }
  }
}
