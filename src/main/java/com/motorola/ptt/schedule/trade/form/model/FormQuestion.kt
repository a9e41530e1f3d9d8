/*
 * Holds one form question as a mutable data class. By default it is untyped (UNDEFINED), optional,
 * active and has no options. Its type decides how it is rendered and, through isNumerical, whether
 * it takes a number.
 */
package com.motorola.ptt.schedule.trade.form.model

/**
 * Question of a form, rendered according to its [FormQuestionType].
 */
data class FormQuestion(
    var id: Long? = null,
    var description: String? = null,
    var formQuestionOptions: List<FormQuestionOption> = emptyList(),
    var theme: ThemeItem? = null,
    var answers: List<SurveyAnswer>? = null,
    var isRequired: Boolean = false,
    var order: Int? = null,
    var title: String? = null,
    var type: FormQuestionType = FormQuestionType.UNDEFINED,
    var formId: Long? = null,
    var remoteId: Long? = null,
    var minAnswerValue: Double? = null,
    var maxAnswerValue: Double? = null,
    var remoteParentOptionId: Long? = null,
    var isActive: Boolean = true,
    var isVisible: Boolean? = null,
    var remoteFormId: Long? = null
){
    /**
     * True only for INTEGER, DECIMAL and VALUE; every other type, UNDEFINED included, gives false.
     */
    fun isNumerical() = setOf(
        FormQuestionType.INTEGER,
        FormQuestionType.DECIMAL,
        FormQuestionType.VALUE
    ).contains(type)
}
