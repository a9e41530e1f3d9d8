/*
 * Holds one answer to a form question; for option questions the answer string is a JSON array of
 * FormQuestionOption. The emptiness checks and removeOption all read it through the Gson parse in
 * getAnswerOptions.
 */
package com.motorola.ptt.schedule.trade.form.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.frameworks.logger.OLog

data class SurveyAnswer(
    var id: Long? = null,
    var formId: Long? = null,
    var remoteFormId: Long? = null,
    var questionId: Long? = null,
    var remoteQuestionId: Long? = null,
    var themeId: Long? = null,
    var remoteProductId: Long? = null,
    var remoteBrandId: Long? = null,
    var surveyId: Long? = null,
    var remotePosId: Long? = null,
    var answer: String? = null
) {
    /**
     * Gives null both for a null answer and for text that is not a JSON option list.
     */
    private fun getAnswerOptions(): List<FormQuestionOption>? {
        val gson = Gson()
        return try {
            if (null != answer) {
                gson.fromJson(answer, object : TypeToken<List<FormQuestionOption>>() {}.type) as List<FormQuestionOption>?
            } else null
        } catch (e: Exception) {
            OLog.e(TAG, "Couldn't parse answer string! Error: $e")
            null
        }
    }

    fun isNullOrEmpty(): Boolean {
        // A parsed list decides by its size, else the raw string does: "[]" is empty, but plain
        // text like "yes" is not.
        return getAnswerOptions()?.isEmpty() ?: answer.isNullOrEmpty()
    }

    fun isNullOrBlank(formQuestions: List<FormQuestion>?): Boolean {
        return if (answer.isNullOrBlank()) {
            true
        } else if (answer == EMPTY_ANSWER_OPTION && formQuestions != null) {
            formQuestions.find {
                questionId == it.id && setOf(
                    FormQuestionType.CHECKBOX,
                    FormQuestionType.DROPDOWN,
                    FormQuestionType.MULTIPLE_CHOICE
                ).contains(it.type)
            } != null
        } else {
            false
        }
    }

    fun removeOption(question: FormQuestion, optionRemoteId: Long?): SurveyAnswer {
        val gson = Gson()
        val answeredOptions = getAnswerOptions()?.filter { it.remoteId != optionRemoteId }
        // Mutates this instance; dropping the last option, or an unparsable answer, stores null
        // rather than "[]".
        this.answer = if (answeredOptions.isNullOrEmpty()) null else gson.toJson(answeredOptions)
        return this
    }

    companion object {
        const val TAG = "SurveyAnswer"
        const val EMPTY_ANSWER_OPTION = "[]"
    }
}
