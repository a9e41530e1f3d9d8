/*
 * Exercises survey sending against the signed-in REST test server, where a sent survey counts
 * towards the month's facings goal. The top-level helpers are shared with other tests.
 * signInWithFeatures prepares the session. awaitValue blocks until a LiveData emits a value the
 * caller accepts. sendSurvey loads today's form summary, then the filled form, builds answers,
 * sends them and returns the single EventSendSurvey published on RxBus. Each test signs in before
 * it runs and stops the server after. facingsGoal reads the goal's points before and after a send,
 * so that accepted, refused and resent surveys can be told apart.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import android.app.Application
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.MainApp
import com.motorola.ptt.repository.SignedInRest
import com.motorola.ptt.repository.SignedInRest.awaitUntil
import com.motorola.ptt.schedule.FeatureRepository
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.schedule.trade.goal.repository.GoalRepository
import com.motorola.ptt.schedule.trade.survey.model.Survey
import java.io.File
import java.net.ServerSocket
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Signed in, with what the main screen asks first: the user's features and employee id, which the
 * trade calls carry.
 */
fun signInWithFeatures() {
    // The features request is made for its effect on MainApp; the wait ends once the employee id
    // is no longer -1.
    SignedInRest.start(SignedInRest.USER)
    FeatureRepository(MainApp.getInstance()).getFeatures()
    awaitUntil { MainApp.getInstance().myEmployeeId != -1L }
}

/**
 * Non-null values the caller rejects are ignored, and a later accepted value overwrites an earlier
 * one. The observer is never removed.
 */
fun <T> LiveData<T>.awaitValue(accept: (T) -> Boolean = { true }): T {
    var value: T? = null
    observeForever { if (it != null && accept(it)) value = it }
    awaitUntil { value != null }
    return value!!
}

/**
 * Answers today's form at a point of sale as the survey screen does (the form from the server, one
 * answer a question, options as their JSON list) and sends it; gives what the app published.
 * `beforeSending` runs once the form is filled.
 */
fun sendSurvey(app: Application, formRemoteId: Long, posId: Long?, beforeSending: () -> Unit = {},
    answer: (FormQuestion) -> String?): SurveyRxEvent.EventSendSurvey {
    val forms = FormRepository(app)
    // The predicate keeps waiting past emissions that do not yet list the wanted form, then the
    // matching summary is picked out.
    val summary = forms.getFormsSummary(posId, LocalDate.now().toString()).awaitValue { list ->
        list.any { it.remoteId == formRemoteId }
    }.first { it.remoteId == formRemoteId }
    // A summary with no sent flag is treated as not sent.
    val form = forms.fillForm(formRemoteId, summary.id!!, summary.isSent ?: false, posId).awaitValue()
    // Questions for which the answer lambda returns null are left out, so they stay unanswered.
    val answers = form.formQuestions.mapNotNull { question ->
        answer(question)?.let {
            SurveyAnswer(formId = form.id, remoteFormId = form.remoteId, questionId = question.id,
                remoteQuestionId = question.remoteId, remotePosId = posId, answer = it)
        }
    }
    val sent = mutableListOf<SurveyRxEvent.EventSendSurvey>()
    // The listener subscribes before sending so the event is not missed. single() then fails if
    // the send published more than one event.
    val subscription = RxBus.listen(SurveyRxEvent.EventSendSurvey::class.java).subscribe { sent += it }
    // The hook runs after the form has loaded and before the send, so a test can break the server
    // address for the send alone.
    beforeSending()
    SurveyRepository(app).sendSurvey(Survey(formId = form.id, formRemoteId = form.remoteId, formVersion = form.version,
        timestamp = System.currentTimeMillis(), answers = answers))
    awaitUntil { sent.isNotEmpty() }
    subscription.dispose()
    return sent.single()
}

/**
 * Gives a JSON array holding the one option whose description matches. first() throws if no option
 * has that description.
 */
fun FormQuestion.option(description: String) =
    Gson().toJson(listOf(formQuestionOptions.first { it.description == description }))

@RunWith(RobolectricTestRunner::class)
class SurveyRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = signInWithFeatures()

    @After
    fun stop() = SignedInRest.stop()

    // Returns the current points of the one goal titled "Facings target" for this year and month;
    // single() fails on none or several.
    private fun facingsGoal() = GoalRepository(app).getGoals(LocalDate.now().year, LocalDate.now().monthValue)
        .awaitValue().single { it.title == "Facings target" }.currentPoints

    // Form 10 at point of sale 1: question 100 gets the facings count, question 101 the "Gondola"
    // option, and every other question is left unanswered.
    private fun shelfSurvey(facings: String, beforeSending: () -> Unit = {}) = sendSurvey(app, 10, 1, beforeSending) { question ->
        when (question.remoteId) {
            100L -> facings
            101L -> question.option("Gondola")
            else -> null
        }
    }

    @Test
    fun aSentSurveyCountsTowardsTheGoal() {
        val before = facingsGoal()

        // A send answered with 200 adds exactly the typed facings, for example 30 before becomes
        // 42 after.
        assertEquals(200, shelfSurvey("12").statusCode)

        assertEquals(before + 12, facingsGoal())
    }

    @Test
    fun aSecondAnswerOfTheDayIsRefusedWithItsReasonAndNotCounted() {
        val before = facingsGoal()
        shelfSurvey("12")

        val refused = shelfSurvey("7")

        // The second answer for the same form and day gets 409 with the reason
        // "formAlreadyAnswered".
        assertEquals(409, refused.statusCode)
        assertEquals("formAlreadyAnswered", refused.surveyError?.error?.description)
        // Only the first survey's 12 points were added.
        assertEquals(before + 12, facingsGoal())
    }

    @Test
    fun aSurveySentWhileThePortalIsUnreachableIsKeptAndSentByTheResend() {
        val before = facingsGoal()
        val portal = "preference_trade_server_address"

        val failed = shelfSurvey("12") {
            // ServerSocket(0) takes a free port and closes it at once, so nothing listens at that
            // address when the survey is sent.
            SignedInRest.prefs().edit().putString(portal, "http://localhost:${ServerSocket(0).use { it.localPort }}/").commit()
        }
        // A send that got no HTTP answer reports a negative status code.
        assertTrue(failed.statusCode < 0)
        assertTrue(SignedInRest.prefs().getBoolean("preference_should_send_survey_to_server", false))

        // What MainService does with the flag up, once the portal answers again.
        SignedInRest.prefs().edit().remove(portal).commit()
        // The failed send added no points.
        assertEquals(before, facingsGoal())
        SurveyRepository(app).sendPendingSurveys()
        // The resend completes asynchronously, so the goal is polled until the 12 points appear.
        awaitUntil { facingsGoal() == before + 12 }
    }

    @Test
    fun deletingTheImagesOfASurveyKeepsThoseOfOtherSurveys() {
        // The folder the repository keeps the survey images in, as it named it when first loaded.
        val folder = SurveyRepository::class.java.getDeclaredField("BASE_PATH").apply { isAccessible = true }
            .get(null) as String
        // The folder may not exist yet in a fresh test environment.
        File(folder).mkdirs()
        // The two names differ only in survey 1 against survey 12, so deleting survey 1's images
        // must not match "survey-1" as a prefix of "survey-12".
        val own = File(folder, "form-10-survey-1-theme-1-question-103.jpg").apply { writeText("photo") }
        val other = File(folder, "form-10-survey-12-theme-1-question-103.jpg").apply { writeText("photo") }

        SurveyRepository(app).deleteImageFiles(1)

        assertFalse(own.exists())
        assertTrue(other.exists())
    }
}
