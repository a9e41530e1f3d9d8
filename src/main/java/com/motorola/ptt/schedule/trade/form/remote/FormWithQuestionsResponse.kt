/*
 * Maps a remote form payload into the local Form model. toForm first builds the Form with its
 * theme wrapped in FormTheme. It then fills theme items and questions only when those lists are
 * non-empty, so an empty list leaves that field as the constructor set it.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormTheme

data class FormWithQuestionsResponse(
    var id: Long,
    var title: String?,
    var description: String?,
    var isMandatory: Boolean,
    var theme: String?,
    var themeItems: List<ThemeItemResponse>,
    var formQuestions: List<FormQuestionResponse>,
    var allowsMultipleAnswers: Boolean = true,
    var version: Int = 0
){
    fun toForm(): Form {
        val formTheme = FormTheme(theme)
        val form = Form(
            remoteId = id,
            title = title,
            description = description,
            isMandatory = isMandatory,
            theme = formTheme,
            allowsMultipleAnswers = allowsMultipleAnswers,
            version = version
        )
        if(themeItems.isNotEmpty()){
            form.themeItems = themeItems.map { item ->
                item.toThemeItem()
            }
        }
        if(formQuestions.isNotEmpty()){
            form.formQuestions = formQuestions.map {
                // Each question receives the already built form, so the Form must exist before
                // questions are mapped.
                it.toFormQuestion(form)
            }
        }
        return form
    }
}
