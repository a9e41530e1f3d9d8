package com.motorola.ptt.schedule.trade.form.model

/**
 * Option of a [FormQuestion].
 */
data class FormQuestionOption (
    var id: Long? = null,
    var description: String? = null,
    var remoteId: Long,
    var order: Int? = null,
    var formQuestionId: Long,
    var isActive: Boolean = true
)
