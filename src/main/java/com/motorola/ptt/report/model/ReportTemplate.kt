/*
 * Holds a report definition whose fields are all mutable and start null, with the two enum fields
 * starting as UNDEFINED; isComplete tells whether the choices it requires have all been set.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion

data class ReportTemplate(
    var id: Long? = null,
    var creationTimestamp: Long? = null,
    var creationDate: String? = null,
    var name: String? = null,
    var startDate: Long? = null,
    var endDate: Long? = null,
    var form: Form? = null,
    var formId: Long? = null,
    var formRemoteId: Long? = null,
    var question: FormQuestion? = null,
    var questionId: Long? = null,
    var aggregationType: AggregationType = AggregationType.UNDEFINED,
    var mainAxis: AxisType = AxisType.UNDEFINED,
) {
    /**
     * Checks remoteId on form and question, not formId or questionId; id and the creation fields
     * are ignored, and a blank name fails.
     */
    fun isComplete(): Boolean =
        startDate != null && endDate != null &&
                form?.remoteId != null &&
                question?.remoteId != null &&
                aggregationType != AggregationType.UNDEFINED &&
                mainAxis != AxisType.UNDEFINED &&
                !name.isNullOrBlank()
}
