/*
 * Asks whether a crowd may use automatic voice notes and stores the answer on that crowd. The
 * dialog framework calls onCreateDialog, which goes through makeDialog to make; make sets the
 * title, description, checkbox and two buttons, using the activity or else the app instance as
 * context. Each button calls updatePermission and then dismisses the dialog. updatePermission sets
 * the value on the shared crowd object and saves it through CrowdDAO on a background thread,
 * passing two empty sets.
 */
package com.motorola.ptt.conversation.crowd.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.crowd.Crowd
import com.motorola.ptt.crowd.CrowdDAO
import com.motorola.ptt.dialogs.BaseDialog
import org.jetbrains.anko.doAsync

class CrowdAutoVoiceNoteDialog(var crowd: Crowd) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val currentContext = activity ?: MainApp.getInstance()
        return BaseDialog(currentContext).makeDialog()
    }

    fun updatePermission(
        permission: Int,
        currentContext: Context? = context
    ) {
        doAsync {
            crowd.autoVoiceNoteEnabled = permission
            CrowdDAO().updateCrowd(currentContext, crowd, setOf(), setOf())
        }
    }

    fun make(
        currentContext: Context
    ): BaseDialog = BaseDialog(currentContext).apply {
        setTitle(R.string.auto_voice_note_group_dialog_title)
        setDescription(R.string.auto_voice_note_group_dialog_description)
        setCheckBoxText(R.string.do_not_ask_again)
        setPositiveButton(R.string.allow_button_dialog) {
            updatePermission(1, currentContext)
            dialog.dismiss()
        }
        setNegativeButton(R.string.deny_button_dialog) {
            // Allow stores 1. Deny stores -1 when "do not ask again" is ticked and 0 when it is
            // not, so the two deny outcomes can be told apart.
            if (isCheckBoxChecked())
                updatePermission(-1, currentContext)
            else
                updatePermission(0, currentContext)
            dialog.dismiss()
        }
    }

    private fun BaseDialog.makeDialog(): Dialog {
        return make(this@CrowdAutoVoiceNoteDialog.activity ?: MainApp.getInstance()).dialog
    }
}
