package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType

data class FormQuestionResponse(

    var id: Long,

    var title: String?,

    var description: String?,

    var isRequired: Boolean = false,

    var isActive: Boolean = true,

    var type: String?,

    var order: Int,

    var formQuestionOptions: List<FormQuestionOptionResponse>,

    var minValue: Double? = null,

    var maxValue: Double? = null,

    var parentOptionId: Long? = null
) {
    /**
     * formId comes from form.remoteId, the server id, not a local row id. The options keep their
     * own questionId of 0L. The raw type string, possibly null, is passed unchanged to
     * FormQuestionType.
     */
    fun toFormQuestion(form: Form): FormQuestion {
        return FormQuestion(
            description = description,
            // the list may still be null when filled by a deserializer
            formQuestionOptions = if (formQuestionOptions.isNullOrEmpty()) emptyList() else formQuestionOptions.map { it.toFormQuestionOption() },
            isRequired = isRequired,
            order = order,
            title = title,
            type = FormQuestionType(type),
            remoteId = id,
            minAnswerValue = minValue,
            maxAnswerValue = maxValue,
            remoteParentOptionId = parentOptionId,
            isActive = isActive,
            formId = form.remoteId
        )
    }
}
