/*
 * Goal record mapped by Gson; targetPoints and endDate are filled from the JSON keys
 * objectivePoints and deadline, and both dates stay unparsed strings.
 */
package com.motorola.ptt.schedule.trade.goal.response

import com.google.gson.annotations.SerializedName

data class GoalResponse(
    var title: String,
    var description: String,
    var formId: Long,
    var formName: String,
    var questionTitle: String,
    var currentPoints: Int,
    @SerializedName("objectivePoints")
    var targetPoints: Int,
    var startDate: String,
    @SerializedName("deadline")
    var endDate: String
)
