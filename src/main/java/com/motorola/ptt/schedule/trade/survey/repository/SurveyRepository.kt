/*
 * Keeps survey drafts and their answers in the local database, sends them to the trade server
 * through Retrofit, and reports each outcome on RxBus. saveSurvey writes the survey row first and
 * then its answer rows, linked by the row id the insert returns. sendSurvey turns answers into a
 * request with toRequest, where an answer is sent as a Base64 image, as option ids or as plain
 * text. A failed send marks the survey pending and sets a preference flag; sendPendingSurveys
 * clears that flag and resends every pending survey. Most database work runs on background
 * threads, so the LiveData results arrive later than the call returns.
 */
package com.motorola.ptt.schedule.trade.survey.repository

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.motorola.ptt.MainApp
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.notification.survey.SurveyNotificationManager
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.trade.form.api.FormApi
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.remote.SurveyData
import com.motorola.ptt.schedule.trade.form.remote.SurveyErrorBody
import com.motorola.ptt.schedule.trade.form.remote.SurveyRequest
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.workday.model.Evidence
import com.motorola.ptt.util.UrlUtils
import com.motorola.ptt.util.forEachParallel
import ezvcard.util.org.apache.commons.codec.binary.Base64
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SurveyRepository(
        val application: Application = MainApp.getInstance()
) : BaseRepository(application), CoroutineScope {

    /**
     * Backs the CoroutineScope with MainScope, so coroutines started by launch, as in
     * sendPendingSurveys, begin on the main dispatcher until they switch context.
     */
    private val mainScope = MainScope()
    override val coroutineContext get() = mainScope.coroutineContext

    private val surveyDao = AppDatabase.getInstance(application).surveyDao()
    private val formDao = AppDatabase.getInstance(application).formDao()
    private val surveyItemDao = AppDatabase.getInstance(application).surveyItemDao()

    private val api: FormApi = Retrofit.Builder()
            .baseUrl(UrlUtils.getTradeBaseUrl(application))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FormApi::class.java)

    /**
     * Inside this extension, select(date, posId) resolves to the DAO's own member, because members
     * win over extensions, so there is no recursion. The date-only query is used when posId is
     * null or the filtered query returns null. An empty list is returned as it is.
     */
    fun FormDao.select(date: String, posId: Long?): List<Form> {
        if (posId != null) {
            val forms = select(date, posId)
            if (forms != null) {
                return forms
            }
        }
        return select(date)
    }

    /**
     * Returns the LiveData at once. The value is posted from a background thread after the DAO
     * query finishes, so observers see nothing until then.
     */
    fun getAllSurveys(formId: Long): MutableLiveData<List<Survey>> {
        OLog.d(TAG, "Getting all saved surveys")
        val surveys = MutableLiveData<List<Survey>>()
        doAsync {
            val surveysFromDb = surveyDao.selectByFormId(formId)
            OLog.d(TAG, "Surveys from DB: ${surveysFromDb}")
            surveys.postValue(surveysFromDb)
        }

        return surveys
    }

    /**
     * Blocks the calling thread until the IO query returns. The lazy async starts when await is
     * called. The next id is the latest stored id plus one.
     */
    fun getNextSurveyId(): Long {
        var latestId = 0L
        runBlocking(Dispatchers.IO) {
            latestId = async(start = CoroutineStart.LAZY) {
                surveyDao.latestId()
            }.await()
        }
        OLog.d(TAG, "Latest survey ID: $latestId")
        return latestId + 1L
    }

    companion object {
        private const val TAG = "SurveyRepository"
        private const val SURVEY_PATH = "/trade/survey"
        private const val SURVEY_PATH_TMP = "$SURVEY_PATH/tmp"
        /**
         * Image files for surveys live under BASE_PATH, and temporary copies live in its tmp
         * subfolder.
         */
        private val BASE_PATH = "${MainApp.getInstance()?.filesDir?.absolutePath}$SURVEY_PATH"
        private val PATH_TMP = "${MainApp.getInstance()?.filesDir?.absolutePath}$SURVEY_PATH_TMP"
        private const val JPG = "jpg"
    }

    /**
     * The negative lookahead stops the match from running into more digits. For id 12,
     * "survey-12.jpg" matches, and so does "survey-12_2.jpg", but "survey-123.jpg" does not.
     * containsMatchIn also accepts the pattern anywhere in the name.
     */
    private fun isSurveyFile(name: String, surveyId: Long): Boolean =
        Regex("survey-$surveyId(?!\\d)").containsMatchIn(name)

    /**
     * walkTopDown also visits the root and nested entries, but each path is rebuilt as source or
     * target plus the bare name. Files are copied, and the source stays in place. When
     * isSaveImages is false, an existing target is kept. When it is true, the target is
     * overwritten.
     */
    fun moveImageFiles(surveyId: Long, source: String, target: String, isSaveImages: Boolean) {

        File(source).walkTopDown().forEach {
            if(isSurveyFile(it.name, surveyId)) {
                val from = File("$source/${it.name}")
                val to = File("$target/${it.name}")
                if (from.exists() && (isSaveImages || !to.exists())) {
                    OLog.d(TAG, "Moving file: from: ${from.absolutePath} to: ${to.absolutePath}")
                    from.copyTo(to, true)
                }
            }
        }
    }

    /**
     * Removes the survey's matching files from the temporary folder first and then from the base
     * folder. A file that no longer exists is skipped.
     */
    fun deleteImageFiles(surveyId: Long) {
        File(PATH_TMP).walkTopDown().forEach {
            if(isSurveyFile(it.name, surveyId)) {
                val from = File("$PATH_TMP/${it.name}")
                if (from.exists()) {
                    from.delete()
                    OLog.d(TAG, "Delete file: ${from.absolutePath}")
                }
            }
        }
        File(BASE_PATH).walkTopDown().forEach {
            if(isSurveyFile(it.name, surveyId)) {
                val from = File("$BASE_PATH/${it.name}")
                if (from.exists()) {
                    from.delete()

                    OLog.d(TAG, "Delete file: ${from.absolutePath}")
                }
            }
        }
    }

    /**
     * The returned row id is used for everything after the insert. The survey's old answer rows
     * are deleted before the current ones are inserted, so saving again replaces the answers
     * rather than adding more. zip pairs each answer with the id returned at the same position and
     * writes it back into the answer. Any exception is logged, and a failure event is published
     * unless the call runs in the background.
     */
    fun saveSurvey(survey: Survey, shouldSaveAnswers: Boolean = true, isBackgroundOperation: Boolean = false) {
        OLog.d(TAG, "Saving survey $survey")
        doAsync {
            try {
                val surveyId = surveyDao.insert(survey)

                if (shouldSaveAnswers) {
                    surveyItemDao.deleteBySurveyId(surveyId)
                    survey.answers
                        .onEach { it.surveyId = surveyId }
                        .zip(surveyItemDao.insert(survey.answers))
                        .forEach { (item, id) -> item.id = id }
                }

                if (!isBackgroundOperation) {
                    RxBus.publish(SurveyRxEvent.EventSaveSurvey(true, surveyId))
                }
            } catch (ex: Exception) {
                OLog.d(TAG, "Occurred an error at try save survey- $ex")
                if (!isBackgroundOperation) {
                    RxBus.publish(SurveyRxEvent.EventSaveSurvey(false))
                }
            }
        }
    }

    /**
     * sendSurvey sets this flag to true when a request fails, and sendPendingSurveys clears it
     * before it resends.
     */
    private fun setHasPendingSurveys(hasPendingSurveys: Boolean) {
        PreferenceManager
            .getDefaultSharedPreferences(MainApp.getInstance().applicationContext)
            .edit()
            .putBoolean("preference_should_send_survey_to_server", hasPendingSurveys)
            .apply()
    }

    /**
     * Answers that are null or empty are dropped, and duplicates are removed by equality before
     * the request is built. Each result is handled on the Retrofit callback and also updates the
     * stored copy through saveSurvey.
     */
    fun sendSurvey(survey: Survey, isBackgroundOperation: Boolean = false) {
        OLog.d(TAG, "Sending survey $survey")
        val answers = survey.answers
            .filterNot { it.isNullOrEmpty() }
            .distinct()
        val call = api.sendSurveyAnswers(answers.toRequest(survey))
        OLog.d(TAG, "Request: ${call.request()}")
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, error: Throwable) {
                OLog.e(TAG, "Couldn't send survey: ${error.message}")
                survey.isPending = true
                // The survey is saved again with isPending set to true, so selectPending finds it
                // later.
                saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)
                doAsync {
                    setHasPendingSurveys(true)
                    formDao.markAsSent(survey.formId ?: -1)
                    // Negative codes describe failures that happened before a server response
                    val communicationError = when {
                        // The check for no network comes first. A timeout that happens while the
                        // device is offline is therefore reported as -1, not -4.
                        !MainApp.getInstance().isNetworkAvailable() -> -1
                        error is SocketTimeoutException -> -4
                        error is UnknownHostException -> -3
                        error is ConnectException -> -5
                        else -> -2
                    }
                    if (!isBackgroundOperation) {
                        RxBus.publish(SurveyRxEvent.EventSendSurvey(communicationError))
                    }
                }
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                var surveyErrorBody: SurveyErrorBody = SurveyErrorBody()
                OLog.d(TAG, "Response: $response")
                try {
                    val parser = JsonParser()
                    // On a successful response errorBody is null, so the parse fails, the catch
                    // logs the error, and the default SurveyErrorBody is kept.
                    val json: JsonObject = parser.parse(response.errorBody()?.string()).asJsonObject

                    if (json.has("error")) {
                        surveyErrorBody = toSurveyErrorBody(json.toString())
                        OLog.d(TAG, "Error body $surveyErrorBody")
                    }
                } catch (e: Exception) {
                    OLog.e(TAG, "Couldn't parse error body ${response.errorBody()}")
                }
                if (response.isSuccessful) {
                    doAsync {
                        formDao.markAsSent(survey.formId ?: -1)
                    }
                    survey.isPending = false
                    survey.isWorking = false
                    // After a successful send, the survey is stored with both isPending and
                    // isWorking set to false, and its answers are rewritten.
                    saveSurvey(survey, true, isBackgroundOperation)
                    if (!isBackgroundOperation) {
                        RxBus.publish(SurveyRxEvent.EventSendSurvey(response.code()))
                    }
                } else {
                    // The survey is not sent again automatically in any rejection branch, because
                    // isPending is set to false. isWorking stays true unless the server says the
                    // form was already answered.
                    val answerInitiallyCompleted = surveyErrorBody.error.description == "formAlreadyAnswered"
                    val shouldResubmitBasedOnFormVersion = surveyErrorBody.error.description == "formVersionMismatch"
                            && surveyErrorBody.error.code == 409

                    val shouldResubmitBasedOnMissingAnswers = surveyErrorBody.error.missingParentAnswersIds.isNotEmpty()
                            && surveyErrorBody.error.description == "missingParentQuestionAnswer"

                    survey.isWorking = !answerInitiallyCompleted
                    survey.isPending = false

                    val message = response.errorBody()
                    OLog.e(TAG, "Error message: ${message?.string()}")
                    // When the form was already answered, no save takes place. The form is marked
                    // as sent and its drafts are deleted.
                    if (answerInitiallyCompleted) {
                        doAsync {
                            formDao.markAsSent(survey.formId ?: -1)
                            surveyDao.deleteDraftsByFormId(listOf(survey.formId ?: -1))
                        }
                    } else if(shouldResubmitBasedOnFormVersion) {
                        saveSurvey(survey, false, isBackgroundOperation)
                        doAsync {
                            deleteImageFiles(survey.id ?: 0)
                            surveyDao.deleteDraftsByFormId(listOf(survey.formId ?: -1))
                            if(isBackgroundOperation) {
                                val form = formDao.selectById(survey.formId ?: -1)
                                SurveyNotificationManager.createNotification(survey, form?.title)
                            }
                        }
                    } else {
                        saveSurvey(survey, isBackgroundOperation = isBackgroundOperation)
                    }

                    // Answers to the questions the server lists as missing parents are removed,
                    // and the survey is sent again by calling sendSurvey recursively. No event is
                    // published for the rejected attempt. For example, missing ids [4] drop every
                    // answer whose remoteQuestionId is 4.
                    if(shouldResubmitBasedOnMissingAnswers) {
                        doAsync {
                            survey.answers = survey.answers.filter { it.remoteQuestionId !in surveyErrorBody.error.missingParentAnswersIds }
                            sendSurvey(survey, isBackgroundOperation)
                        }
                    } else {
                        OLog.e(TAG, "Error message: ${surveyErrorBody}")
                        if (!isBackgroundOperation) {
                            RxBus.publish(SurveyRxEvent.EventSendSurvey(response.code(), surveyErrorBody))
                        }
                    }
                }
            }
        })
    }

    /**
     * A value that reads as a file is treated as an image answer. Any read error, such as plain
     * text that is not a path, gives null.
     */
    private fun readFileBytesOrNull(imageAnswer: String): ByteArray? {
        return try {
            val file = File(imageAnswer)
            file.readBytes()
        } catch (ex: Exception) {
            OLog.d(TAG, "Not a valid file path: $imageAnswer")
            null
        }
    }

    /**
     * Answers stored as a JSON array of options are decoded here. Text that is not JSON ends in
     * the catch and gives null.
     */
    private fun optionsFromAnswer(imageAnswer: String): Array<FormQuestionOption>? {
        return try {
            Gson().fromJson(imageAnswer, Array<FormQuestionOption>::class.java)
        } catch (ex: Exception) {
            OLog.d(TAG, "Not a json file: $imageAnswer")
            null
        }
    }

    /**
     * Each answer becomes one SurveyData. A readable file path is sent as an image, a non-empty
     * option array is sent as the options' remoteId values, and any other text is sent as it is.
     */
    private fun List<SurveyAnswer>.toRequest(survey: Survey): SurveyRequest {
        val data = arrayListOf<SurveyData>()

        val myEmployeeId = MainApp.getInstance().myEmployeeId
        forEach { answer ->
            val item = SurveyData()

            val answerValue = answer.answer
            if (answerValue != null) {
                val fileBytes = readFileBytesOrNull(answerValue)
                if (fileBytes != null) {
                    val answerImage = Base64.encodeBase64String(fileBytes)
                    item.answerImage = Evidence(answerImage, JPG, answerValue)
                } else {
                    val options = optionsFromAnswer(answerValue)
                    if (options.isNullOrEmpty()) {
                        item.answer = answerValue
                    } else {
                        item.answerIds = options.map { it.remoteId }
                    }
                }
            }

            // Only one of product and brand is sent. If both are set or both are null, neither
            // field is filled.
            if (answer.remoteBrandId == null && answer.remoteProductId != null) {
                item.productId = answer.remoteProductId
            } else if (answer.remoteBrandId != null && answer.remoteProductId == null) {
                item.brandId = answer.remoteBrandId
            }
            item.formQuestionId = answer.remoteQuestionId

            data.add(item)
        }
        // Uses the device's default time zone, in the form "yyyy-MM-dd HH:mm:ss".
        val createdDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(survey.timestamp)

        // The form and POS ids come from the first answer. An empty list gives null for both.
        return SurveyRequest(
            firstOrNull()?.remoteFormId,
            firstOrNull()?.remotePosId,
            myEmployeeId,
            createdDate,
            data,
            survey.formVersion
        )
    }

    /**
     * Does nothing for a null survey or a survey without an id. The answer rows are deleted before
     * the survey row.
     */
    fun discardSurveyAnswers(survey: Survey?) {
        OLog.d(TAG, "Discarding survey answers $survey")
        doAsync {
            if (survey != null) {
                survey.id?.let {
                    surveyItemDao.deleteBySurveyId(it)
                    surveyDao.delete(survey)
                }
            }
        }
    }

    /**
     * The posted list holds the matching forms, not the drafts. It is posted before the drafts of
     * those forms are deleted.
     */
    fun discardAllDrafts(posRemoteId: Long?, date: String): MutableLiveData<List<Form>> {
        val surveys = MutableLiveData<List<Form>>()
        doAsync {
            val forms = formDao.select(date, posRemoteId)
            val formsId = forms.mapNotNull { it.id }
            surveys.postValue(forms)
            surveyDao.deleteDraftsByFormId(formsId)
        }

        return surveys
    }

    /**
     * Starts as false. It becomes true only if a survey of a form for that date and POS has
     * isWorking set.
     */
    fun hasDrafts(posRemoteId: Long?, date: String): MutableLiveData<Boolean> {
        val hasDrafts = MutableLiveData<Boolean>(false)
        doAsync {
            val formsId = formDao.select(date, posRemoteId).mapNotNull { it.id }

            val result = surveyDao.selectByFormIdList(formsId).any { it.isWorking }
            hasDrafts.postValue(result)
        }

        return hasDrafts
    }

    /**
     * The flag is cleared before resending. Any send that fails again sets it back in onFailure.
     * Each survey's answers are loaded from the database before it is sent. The background mode
     * means no RxBus events are published.
     */
    fun sendPendingSurveys() {
        launch {
            setHasPendingSurveys(false)
            withContext(Dispatchers.IO) {
                surveyDao.selectPending().forEachParallel { survey ->
                    survey.id?.let {
                        survey.answers = surveyItemDao.selectBySurveyId(it)
                        sendSurvey(survey,true)
                    }
                }
            }
        }
    }

    /**
     * A null answer does nothing. Otherwise every stored answer row with that exact value is
     * deleted.
     */
    fun deleteByAnswer(answer: String?) {
        doAsync {
            answer?.let {
                surveyItemDao.deleteByAnswer(it)
            }
        }
    }

    /**
     * Malformed JSON is logged and replaced with a default SurveyErrorBody, so callers can read
     * error fields without handling an exception.
     */
    fun toSurveyErrorBody(error: String?): SurveyErrorBody {
        return try {
            Gson().fromJson(error, SurveyErrorBody::class.java)
        } catch (ex: Exception) {
            OLog.d(TAG, "Occurred an error at try get error body")
            SurveyErrorBody()
        }
    }

    /**
     * Wraps one form id in a list for the DAO's list-based draft delete, which runs off the
     * calling thread.
     */
    fun deleteDraftsByFormId(formId: Long) {
        doAsync {
            surveyDao.deleteDraftsByFormId(listOf(formId))
        }
    }

}
