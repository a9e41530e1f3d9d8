/*
 * Click listener that only dismisses the inner dialog, leaving the activity and its answers
 * untouched.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.View

import com.motorola.ptt.dialogs.BaseDialog

internal class DismissDialogClickListener(private val dialog: BaseDialog) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dialog.dismiss()
    }
}
