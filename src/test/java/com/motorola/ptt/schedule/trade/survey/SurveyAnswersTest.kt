/*
 * Checks the survey answer path at two levels. SurveyViewModel's in-memory cache of answers is
 * checked against a form's questions, with no server involved. SurveyRepository's saving to the
 * app database is observed through the EventSaveSurvey events it publishes on RxBus. The
 * repository test waits on the bus because saving completes off the calling thread, and it reads
 * the stored items back through onWorker.
 */
package com.motorola.ptt.schedule.trade.survey

import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.repository.SignedInRest.onWorker
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SurveyAnswersTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The name question is required, and the amount question accepts integers from 1 to 10.
     */
    private val name = FormQuestion(id = 1, remoteId = 101, isRequired = true, type = FormQuestionType.ALPHANUMERIC)
    private val amount = FormQuestion(id = 2, remoteId = 102, type = FormQuestionType.INTEGER,
        minAnswerValue = 1.0, maxAnswerValue = 10.0)
    /**
     * The default formId of 5 matches the form set on the view model in the first test. The second
     * test passes the id the database assigned.
     */
    private fun answer(question: FormQuestion, text: String, formId: Long? = 5) = SurveyAnswer(formId = formId,
        remoteFormId = 50, questionId = question.id, remoteQuestionId = question.remoteId, answer = text)

    @Test
    fun answersAreCachedOncePerQuestionAndValidated() {
        val viewModel = SurveyViewModel(app)
        viewModel.getForm().value = Form(id = 5, remoteId = 50, formQuestions = listOf(name, amount))

        // An amount of 12 is above the maximum of 10, and the required name is still unanswered.
        viewModel.cacheAnswer(answer(amount, "12"))
        assertFalse(viewModel.isSurveyComplete())
        // The single missing entry carries the name question's id, 1.
        assertEquals(setOf(null to 1L), viewModel.missingQuestions)
        assertTrue(viewModel.isSomeAnswerOutOfRange())

        // Caching the amount again replaces its earlier answer rather than adding a second one, so
        // two answers remain.
        viewModel.cacheAnswer(answer(amount, "7"))
        viewModel.cacheAnswer(answer(name, "Ana"))
        assertEquals(listOf("7", "Ana"), viewModel.currentSurvey?.answers?.map { it.answer })
        assertTrue(viewModel.isSurveyComplete())
        assertFalse(viewModel.isSomeAnswerOutOfRange())
        // The answers are cached but have not been saved, so the saved flag stays down.
        assertFalse(viewModel.allAnswersSaved)
    }

    @Test
    fun aSavedSurveyKeepsOnlyItsCurrentAnswers() {
        val db = AppDatabase.getInstance(app)
        // The form row is inserted first so the answers and the survey point at a real form id.
        val formId = onWorker { db.formDao().insert(Form(remoteId = 50, date = "2024-05-02")) }
        val events = mutableListOf<SurveyRxEvent.EventSaveSurvey>()
        // The listener subscribes before the first save so that its event cannot be missed.
        val subscription = RxBus.listen(SurveyRxEvent.EventSaveSurvey::class.java).subscribe { events += it }
        val repository = SurveyRepository(app)
        val survey = Survey(formId = formId, formRemoteId = 50,
            answers = listOf(answer(name, "Ana", formId), answer(amount, "7", formId)))

        repository.saveSurvey(survey)
        awaitUntil { events.size == 1 }
        // The first save's event carries the new survey id. Copying the survey with that id makes
        // the second save an update of the same survey.
        val surveyId = events[0].surveyId!!
        repository.saveSurvey(survey.copy(id = surveyId, answers = listOf(answer(name, "Bea", formId))))
        awaitUntil { events.size == 2 }
        subscription.dispose()

        assertTrue(events.all { it.isSuccess })
        // Only "Bea" remains for this survey: the second save's answers replace the first save's
        // items instead of adding to them.
        assertEquals(listOf("Bea"), onWorker { db.surveyItemDao().selectBySurveyId(surveyId) }.map { it.answer })
    }
}
