/*
 * Converts a form summary received from the server into the Form model. The server id becomes
 * remoteId, and the fields the response lacks come from the arguments of toFormSummary.
 */
package com.motorola.ptt.schedule.trade.form.remote

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormTheme

data class FormSummaryResponse(

    var id: Long? = null,

    var title: String? = null,

    var description: String? = null,

    var theme: String? = null,

    var isMandatory: Boolean? = null,

    var hasGoal: Boolean = false,

    var allowsMultipleAnswers: Boolean = true,

    var version: Int = 0

) {
    /**
     * All arguments default to null, so a call without them gives a Form with null id, date and
     * posId. The possibly null theme string is passed to FormTheme unchanged.
     */
    fun toFormSummary(
        date: String? = null,
        posId: Long? = null,
        dataBaseId: Long? = null
    ): Form {
        return Form(
            id = dataBaseId,
            remoteId = id,
            date = date,
            title = title,
            description = description,
            isMandatory = isMandatory,
            theme = FormTheme(theme),
            posId = posId,
            hasGoal = hasGoal,
            allowsMultipleAnswers = allowsMultipleAnswers,
            version = version
        )
    }
}
