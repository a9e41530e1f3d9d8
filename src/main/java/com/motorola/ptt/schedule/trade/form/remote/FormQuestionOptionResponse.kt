/*
 * Converts a question option received from the server into the FormQuestionOption model, with the
 * server id kept as remoteId.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption

data class FormQuestionOptionResponse(

    var id: Long,

    var description: String?,

    var isActive: Boolean,

    var order: Int
) {
    fun toFormQuestionOption(): FormQuestionOption {
        // formQuestionId is fixed at 0L because the response carries no question id.
        return FormQuestionOption(
            description = description,
            remoteId = id,
            order = order,
            formQuestionId = 0L,
            isActive = isActive
        )
    }
}
