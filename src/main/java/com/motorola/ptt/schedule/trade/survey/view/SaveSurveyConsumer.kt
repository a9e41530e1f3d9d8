/*
 * Reacts to a save-survey event by storing the returned survey id, renaming the images for it and
 * marking all answers saved on the view model. On the UI thread it then refreshes the list, shows
 * the sync-problem view for three seconds and sets its state from the event's success flag.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.os.CountDownTimer
import android.view.View

import com.motorola.ptt.R
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

import io.reactivex.functions.Consumer

internal class SaveSurveyConsumer(
    private val activity: SurveyActivity,
    private val viewModel: SurveyViewModel
) : Consumer<SurveyRxEvent.EventSaveSurvey> {

    override fun accept(survey: SurveyRxEvent.EventSaveSurvey) {
        viewModel.currentSurvey?.id = survey.surveyId
        viewModel.renameImages(survey.surveyId)
        viewModel.allAnswersSaved = true
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                activity.updateAdapter()

                val syncProblemText =
                    activity.findViewById<View>(R.id.sync_problem)
                syncProblemText.visibility = View.VISIBLE

                // Ticks every second, but only onFinish acts, hiding the view after 3000 ms.
                object : CountDownTimer(3000L, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        activity.findViewById<View>(R.id.sync_problem).visibility = View.GONE
                    }
                }.start()
                activity.setSyncProblemView(survey.isSuccess)
            }
        })
    }
}
