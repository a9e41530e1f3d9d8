/*
 * Keeps a local database copy of trade forms, their questions, question options and theme items in
 * step with a Retrofit form service, and hands results to callers as LiveData. Each public fetch
 * enqueues a network call and returns its LiveData at once; the callback then does any database
 * work inside doAsync and publishes with postValue. When the call fails or the status is not
 * successful, getFormsSummary and fillForm fall back to what is stored locally, while getForms and
 * getCompleteForm post an empty list or a blank Form. Local rows are matched to remote ones by
 * remoteId, so matched rows keep their local id and are updated, unmatched ones are inserted, and
 * some local rows absent from the response are deleted. fillForm drives the nested save:
 * saveFormQuestions, which calls saveFormQuestionOptions for each question, then saveThemeItems,
 * and finally the form row itself.
 */
package com.motorola.ptt.schedule.trade.form.repository

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.database.AppDatabase
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.repository.BaseRepository
import com.motorola.ptt.schedule.trade.form.api.FormApi
import com.motorola.ptt.schedule.trade.form.dao.FormDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionDao
import com.motorola.ptt.schedule.trade.form.dao.FormQuestionOptionDao
import com.motorola.ptt.schedule.trade.form.dao.ThemeItemDao
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.form.remote.FormSummaryResponse
import com.motorola.ptt.schedule.trade.form.remote.FormWithQuestionsResponse
import com.motorola.ptt.schedule.trade.survey.dao.SurveyDao
import com.motorola.ptt.schedule.trade.survey.dao.SurveyItemDao
import com.motorola.ptt.util.UrlUtils
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FormRepository(application: Application) : BaseRepository(application) {
    /**
     * Every DAO comes from the same AppDatabase.getInstance(application) call, so all the reads
     * and writes below go through one database.
     */
    private val formDao: FormDao = AppDatabase.getInstance(application).formDao()
    private val formQuestionDao: FormQuestionDao =
            AppDatabase.getInstance(application).formQuestionDao()
    private val themeItemDao: ThemeItemDao = AppDatabase.getInstance(application).themeItemDao()
    private val formQuestionOptionDao: FormQuestionOptionDao =
            AppDatabase.getInstance(application).formQuestionOptionDao()
    private val surveyItemDao: SurveyItemDao = AppDatabase.getInstance(application).surveyItemDao()
    private val surveyDao: SurveyDao = AppDatabase.getInstance(application).surveyDao()

    /**
     * The base URL comes from UrlUtils and the HTTP client is the inherited client from
     * BaseRepository; Gson turns response bodies into the FormSummaryResponse and
     * FormWithQuestionsResponse types.
     */
    private val api: FormApi =
            Retrofit.Builder().baseUrl(UrlUtils.getTradeBaseUrl(application)).client(client)
                    .addConverterFactory(
                            GsonConverterFactory.create()
                    )
                    .build().create(FormApi::class.java)

    /**
     * With a posId, the date-and-position query is tried first, and the date-only query is used
     * only when that first query returns null; an empty list is not null, so it is returned as it
     * is.
     */
    fun select(dao: FormDao, date: String, posId: Long?): List<Form> {
        return if (posId != null) {
            dao.select(date, posId) ?: dao.select(date)
        } else {
            dao.select(date)
        }
    }

    /**
     * Chooses the DAO delete by whether posId is given, with no fallback, and returns the count
     * reported by the DAO.
     */
    fun delete(dao: FormDao, date: String, posId: Long?): Int {
        return if (posId != null) {
            dao.delete(date, posId)
        } else {
            dao.delete(date)
        }
    }

    /**
     * On success the response is merged into the database by save and the merged list, carrying
     * local ids, is posted; a null body counts as an empty list, so save then deletes every local
     * form selected for that date and posId. On failure or an error status the locally stored
     * forms are posted instead.
     */
    fun getFormsSummary(posId: Long? = null, date: String): MutableLiveData<List<Form>> {
        // The current employee id from MainApp is sent with the date and optional posId to scope
        // the list.
        val myEmployeeId = MainApp.getInstance().myEmployeeId
        val call = api.getMyListForms(date, myEmployeeId, posId)
        val live = MutableLiveData<List<Form>>()
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<List<FormSummaryResponse>> {
            override fun onFailure(call: Call<List<FormSummaryResponse>>, t: Throwable) {
                OLog.d(TAG, t.toString())
                // Database reads run in doAsync rather than on the callback thread, which is why
                // postValue is used instead of setting the value directly.
                doAsync {
                    val forms = select(formDao, date, posId)
                    OLog.d(TAG, "Forms saved in data base: $forms")
                    live.postValue(forms)
                }
            }

            override fun onResponse(
                call: Call<List<FormSummaryResponse>>, response: Response<List<FormSummaryResponse>>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val forms = response.body() ?: emptyList()
                    OLog.d(TAG, "Form from server: ${response.body()}")
                    doAsync {
                        // save returns the mapped forms with their local id and isSent filled in,
                        // so observers get rows that already exist in the database.
                        val formsSaved = save(forms, date, posId)
                        live.postValue(formsSaved)
                    }
                } else {
                    OLog.e(TAG, "form request error - status code: ${response.code()}")
                    doAsync {
                        val forms = select(formDao, date, posId)
                        OLog.d(TAG, "Forms saved in data base: $forms")
                        live.postValue(forms)
                    }
                }
            }
        })
        return live
    }


    /**
     * Fetches a theme's company forms filtered by the isActive flag (1 by default) and maps them
     * to Form without touching the database. Any failure posts an empty list rather than null, so
     * observers always receive a list.
     */
    fun getForms(theme: String, isActive: Int? = 1): MutableLiveData<List<Form>> {
        val call = api.getCompanyForms(theme, isActive)
        val form = MutableLiveData<List<Form>>()
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<List<FormSummaryResponse>> {
            override fun onFailure(call: Call<List<FormSummaryResponse>>, t: Throwable) {
                OLog.d(TAG, t.toString())
                doAsync {
                    OLog.d(TAG, "Couldn't retrieve form summary list")
                    form.postValue(arrayListOf())
                }
            }

            override fun onResponse(
                call: Call<List<FormSummaryResponse>>, response: Response<List<FormSummaryResponse>>
            ) {
                OLog.d(TAG, "Response: $response")
                if (response.isSuccessful) {
                    val forms = response.body() ?: emptyList()
                    OLog.d(TAG, "Form from server: ${response.body()}")
                    doAsync {
                        form.postValue(forms.toForms())
                    }
                } else {
                    OLog.e(TAG, "form request error - status code: ${response.code()}")
                    doAsync {
                        OLog.d(TAG, "Couldn't retrieve form summary list")
                        form.postValue(arrayListOf())
                    }
                }
            }
        })
        return form
    }

    /**
     * Uses toFormSummary() without a date or posId, unlike save, which passes both.
     */
    private fun List<FormSummaryResponse>.toForms(): List<Form> {
        return this.map { it.toFormSummary() }
    }

    /**
     * Merges a summary response into the stored forms for one date and posId. Example: local
     * remoteIds {5, 7}, remote {5, 9}: form 5 keeps its local id and isSent and is updated, form 9
     * is inserted and receives the new row id, and form 7 is deleted.
     */
    private fun save(remoteForms: List<FormSummaryResponse>, date: String, posId: Long?): List<Form> {
        val localForms = select(formDao, date, posId)
        // groupBy keeps every local row that shares a remoteId; only the first row of a group
        // supplies id and isSent, but all rows of a group are deleted when its remoteId is missing
        // from the response.
        val localFormsRemoteIdMap = localForms.groupBy { it.remoteId }
        val forms = remoteForms.map { it.toFormSummary(date, posId) }.map {
            it.apply {
                id = localFormsRemoteIdMap[remoteId]?.get(0)?.id
                // isSent is taken from the local row, or false for a new form, replacing whatever
                // the mapping set.
                isSent = localFormsRemoteIdMap[remoteId]?.get(0)?.isSent ?: false
                if (id == null) {
                    OLog.d(TAG, "New form, adding in database")
                    // The id returned by insert is written back, so the returned list carries the
                    // database id of new rows too.
                    id = formDao.insert(it)
                } else {
                    OLog.d(TAG, "Form updating in database")
                    formDao.update(it)
                }
                OLog.d(TAG, "Form: $it")
            }
        }
        val formIdsRemote = forms.map { it.remoteId }.toSet()
        val formIds = localFormsRemoteIdMap.keys
        // Local remoteIds that are absent from the response select whole groups of local rows,
        // which are flattened into one list for a single delete call.
        val remoteToEdit = formIds.subtract(formIdsRemote).mapNotNull { localFormsRemoteIdMap[it] }.flatten()
        formDao.delete(remoteToEdit)
        return forms
    }

    /**
     * Syncs the options of one stored question. It deletes local options matching inactive remote
     * ones, upserts the active ones, deletes local options whose remoteId is absent from the whole
     * response, and returns the active options sorted by remoteId.
     */
    private fun saveFormQuestionOptions(
        formQuestionId: Long, remoteFormQuestionOption: List<FormQuestionOption>
    ): List<FormQuestionOption> {
        // Inside run the receiver is the inactive list, so any checks each stored option against
        // the inactive remote options only.
        remoteFormQuestionOption.filter { !it.isActive }
            .run { formQuestionOptionDao.delete(formQuestionOptionDao.selectByFormQuestionId(formQuestionId).filter { o -> any { it.remoteId == o.remoteId } }) }

        // Read after the inactive deletion, so the matches and the later cleanup see only the rows
        // that are left.
        val localFormQuestionOption = formQuestionOptionDao.selectByFormQuestionId(formQuestionId)
        // Only active options are stored and returned, and each is linked to formQuestionId before
        // being matched by remoteId.
        val formQuestionOptions =
            remoteFormQuestionOption.filter { it.isActive }.map { formQuestionOption ->

                formQuestionOption.apply {
                    this.formQuestionId = formQuestionId

                    id = localFormQuestionOption.find {
                        it.remoteId == formQuestionOption.remoteId
                    }?.id
                    if (id == null) {
                        OLog.d(TAG, "New form question option, adding in database")
                        id = formQuestionOptionDao.insert(formQuestionOption)
                    } else {
                        OLog.d(TAG, "Form question option updating in database")
                        formQuestionOptionDao.update(formQuestionOption)
                    }
                    OLog.d(TAG, "Form question option: $this")
                }
            }.sortedBy { it.remoteId }

        /** Getting the remote ids that exist locally
        and are not in the remote response (they've been deleted) */
        val localFormQuestionOptionIds = localFormQuestionOption.map { it.remoteId }
        // remoteIds still include the inactive options; they were already deleted above, so here
        // only remoteIds missing from the response altogether are removed.
        val remoteIds = remoteFormQuestionOption.map { it.remoteId }
        val toDelete = localFormQuestionOptionIds.subtract(remoteIds)
        formQuestionOptionDao.delete(localFormQuestionOption.filter {
            toDelete.contains(it.remoteId)
        })

        return formQuestionOptions
    }

    /**
     * Syncs the questions of one stored form the same way as saveFormQuestionOptions, additionally
     * clearing survey answers of inactive questions and ordering the result so that conditional
     * questions follow their trigger.
     */
    private fun saveFormQuestions(
        formId: Long, remoteFormQuestions: List<FormQuestion>
    ): List<FormQuestion> {
        val remoteInactive = remoteFormQuestions.filter { !it.isActive }
        // Stored questions whose remoteId matches an inactive remote question are deleted first,
        // using any over the inactive list as the run receiver.
        remoteInactive.run { formQuestionDao.delete(formQuestionDao.selectByFormId(formId).filter { q -> any { it.remoteId == q.remoteId } }) }
        // A null remoteId becomes -1 so the list passed to deleteByQuestionId holds only non-null
        // values.
        val inactiveQuestionIds = remoteInactive.map { it.remoteId ?: -1L }
        // Collects the ids of this form's surveys that are marked isWorking, with null ids
        // becoming -1, to pass alongside the inactive question ids to deleteByQuestionId.
        val localFormIds = surveyDao.selectByFormId(formId).filter { it.isWorking }.map { it.id ?: -1L }
        surveyItemDao.deleteByQuestionId(inactiveQuestionIds, localFormIds)

        val localFormQuestions = formQuestionDao.selectByFormId(formId)
        val formQuestions = remoteFormQuestions.filter { it.isActive }
            .map { formQuestion ->
                formQuestion.apply {
                    this.formId = formId

                    // A matched local id means update; a null id means the question is new and is
                    // inserted.
                    id = localFormQuestions.find {
                        it.remoteId == formQuestion.remoteId
                    }?.id
                    if (id == null) {
                        OLog.d(TAG, "New Form question, adding in database")
                        id = formQuestionDao.insert(formQuestion)
                    } else {
                        OLog.d(TAG, "Form question updating in database")
                        formQuestionDao.update(formQuestion)
                    }
                    OLog.d(TAG, "Form question: $this")
                    // Options are saved only after the question has a database id, because each
                    // option is linked through formQuestionId; the saved, sorted list replaces the
                    // response's options.
                    if (!formQuestionOptions.isNullOrEmpty()) {
                        id?.let {
                            formQuestionOptions = saveFormQuestionOptions(
                                it, formQuestionOptions
                            )
                        }
                    }
                }
            }.run {
                // Runs on the saved active questions, so the ordering uses their stored options.
                organizeConditionalQuestions(this)
            }

        /** Getting the remote ids that exist locally
        and are not in the remote response (they've been deleted) */
        val localFormQuestionIds = localFormQuestions.map { it.remoteId }
        // Questions missing from the response are deleted, while inactive ones were already
        // removed before the upsert.
        val remoteIds = remoteFormQuestions.map { it.remoteId }
        val toDelete = localFormQuestionIds.subtract(remoteIds)
        formQuestionDao.delete(localFormQuestions.filter {
            toDelete.contains(it.remoteId)
        })

        return formQuestions
    }

    /** Orders the questions so that each conditional question follows the option that triggers it */
    private fun organizeConditionalQuestions(questions: List<FormQuestion>): List<FormQuestion> {
        // can't use a regular data type because it doesn't guarantee the element order
        val sortedFormQuestions = mutableSetOf<FormQuestion>()

        // Each question is added in input order and then followed at once by its children. The set
        // keeps insertion order and ignores repeats of the same instance, so a child placed early
        // keeps that place. Example: with [A, B, C] and C triggered by an option of A, the result
        // is [A, C, B].
        for (formQuestion in questions) {
            // it'll not check if parentOptionId is null to avoid messing with questions order
            sortedFormQuestions.add(formQuestion)
            organizeChild(
                questions = questions, formQuestion = formQuestion,
                sortedFormQuestions = sortedFormQuestions, currentLevel = 0
            )
        }

        return sortedFormQuestions.toList()
    }

    /**
     * For each option of formQuestion, appends every question whose remoteParentOptionId equals
     * that option's remoteId, then recurses into each child with currentLevel raised by one.
     */
    private fun organizeChild(
        questions: List<FormQuestion>, formQuestion: FormQuestion, sortedFormQuestions:
        MutableSet<FormQuestion>, currentLevel: Int, maxLevel: Int = MAX_LEVEL_CHILD
    ) {
        formQuestion.apply {
            this.formQuestionOptions.forEach { option ->
                questions.filter {
                    it.remoteParentOptionId != null && it.remoteParentOptionId == option.remoteId
                }.forEach { child ->
                    sortedFormQuestions.add(child)
                    // Starting at 0 with a maximum of 3, calls run at levels 0 to 3, placing
                    // descendants up to four levels below the starting question; the bound also
                    // stops a cycle of parent options from recursing without end.
                    if (currentLevel < maxLevel) {
                        organizeChild(
                            questions, child, sortedFormQuestions, (currentLevel + 1)
                        )
                    }
                }
            }
        }
    }

    /**
     * Upserts theme items by remoteId and links them to formId. No active filter is applied, and
     * local items missing from the response are left in place.
     */
    private fun saveThemeItems(
        formId: Long, remoteThemeItems: List<ThemeItem>
    ): List<ThemeItem> {
        val localThemeItems = themeItemDao.selectByFormId(formId)

        val themeItems = remoteThemeItems.map { themeItem ->
            themeItem.apply {
                this.formId = formId
                id = localThemeItems.find { it.remoteId == themeItem.remoteId }?.id

                if (id == null) {
                    OLog.d(TAG, "New Theme item, adding in database")
                    id = themeItemDao.insert(themeItem)
                } else {
                    OLog.d(TAG, "Theme item updating in database")
                    themeItemDao.update(themeItem)
                }
                OLog.d(TAG, "Theme item: $this")
            }
        }

        return themeItems
    }

    /**
     * Loads the full form, with its questions, options and theme items, and stores it under the
     * local formId; isSent is taken from the caller. If the request fails or returns an error
     * status, the form rebuilt from the database by getForm is posted instead.
     */
    fun fillForm(remoteId: Long, formId: Long, isSent: Boolean, posId: Long? = null): MutableLiveData<Form> {
        val form = MutableLiveData<Form>()
        val call = api.getForm(remoteId, posId)

        OLog.d(TAG, "remoteId: $remoteId")
        OLog.d(TAG, "formId: $formId")
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<FormWithQuestionsResponse> {
            override fun onFailure(call: Call<FormWithQuestionsResponse>, t: Throwable) {
                OLog.d(TAG, t.toString())
                doAsync {
                    val f = getForm(formId)
                    OLog.d(TAG, "Form retrieved from database: $f")
                    form.postValue(f)
                }
            }

            override fun onResponse(
                call: Call<FormWithQuestionsResponse>,
                response: Response<FormWithQuestionsResponse>
            ) {
                // All response handling is inside doAsync because it writes to the database.
                doAsync {
                    OLog.d(TAG, "Response: $response")
                    if (response.isSuccessful) {
                        val remoteForm = response.body()
                        OLog.d(TAG, "Form from server: $remoteForm")

                        // When no row exists for formId, a blank Form with that id is used so the
                        // merge below still has a target.
                        val localForm = formDao.selectById(formId) ?: Form(id = formId)
                        localForm.isSent = isSent
                        // If the body is null, nothing is saved and the local form is posted with
                        // only isSent changed.
                        remoteForm?.toForm()?.also { newForm ->
                            localForm.apply {
                                title = newForm.title
                                this.remoteId = newForm.remoteId
                                // Child rows are saved under the local formId, not the form's
                                // remoteId.
                                formQuestions = saveFormQuestions(
                                    formId, newForm.formQuestions
                                )
                                themeItems = saveThemeItems(
                                    formId, newForm.themeItems
                                )
                                description = newForm.description
                                version = newForm.version
                                this.isMandatory = newForm.isMandatory

                                // The form row is updated last, after its questions and theme
                                // items have been stored.
                                formDao.update(this)
                            }
                        }

                        form.postValue(localForm)
                    } else {
                        OLog.e(TAG, "form request error - status code: ${response.code()}")
                        val f = getForm(formId)
                        OLog.d(TAG, "Form retrieved from database: $f")
                        form.postValue(f)
                    }
                }
            }
        })
        return form
    }

    /**
     * Fetches a form with all its questions from the server without reading or writing the
     * database. A failure or error status posts a blank Form(); null is posted only when a
     * successful response has no body.
     */
    fun getCompleteForm(remoteId: Long): MutableLiveData<Form?> {
        val completeForm = MutableLiveData<Form?>()
        val call = api.getForm(remoteId)

        OLog.d(TAG, "remoteId: $remoteId")
        OLog.d(TAG, "Request: ${call.request()}")

        call.enqueue(object : Callback<FormWithQuestionsResponse> {
            override fun onFailure(call: Call<FormWithQuestionsResponse>, t: Throwable) {
                OLog.d(TAG, t.toString())
                doAsync {
                    OLog.d(TAG, "Couldn't get form with remote ID: $remoteId");
                    completeForm.postValue(Form())
                }
            }

            override fun onResponse(
                call: Call<FormWithQuestionsResponse>,
                response: Response<FormWithQuestionsResponse>
            ) {
                doAsync {
                    OLog.d(TAG, "Response: $response")
                    if (response.isSuccessful) {
                        val remoteForm = response.body()
                        OLog.d(TAG, "Form from server: $remoteForm")
                        completeForm.postValue(remoteForm?.toForm())
                    } else {
                        OLog.e(TAG, "form request error - status code: ${response.code()}")
                        OLog.d(TAG, "Couldn't get form with remote ID: $remoteId");
                        completeForm.postValue(Form())
                    }
                }
            }
        })
        return completeForm
    }

    /**
     * Reads the stored answers for a form on a background thread, using the LiveData as the
     * doAsync receiver, and posts them.
     */
    fun getFormAnswers(formId: Long): LiveData<List<SurveyAnswer>> {
        val answers = MutableLiveData<List<SurveyAnswer>>()

        answers.doAsync {
            answers.postValue(surveyItemDao.findByFormId(formId))
        }
        return answers
    }

    /**
     * Rebuilds a form from the database alone: the stored row or a blank Form with formId, its
     * questions, the options of each question that has an id, and its theme items. Questions keep
     * the order the DAO returns; they are not reordered here.
     */
    private fun getForm(formId: Long): Form {
        val localForm = formDao.selectById(formId) ?: Form(id = formId)
        localForm.formQuestions = formQuestionDao.selectByFormId(formId)
        localForm.formQuestions.forEach { formQuestion ->
            formQuestion.id?.let { questionId ->
                formQuestion.formQuestionOptions =
                        formQuestionOptionDao.selectByFormQuestionId(questionId)
            }
        }
        localForm.themeItems = themeItemDao.selectByFormId(formId)

        return localForm
    }

    companion object {
        /**
         * The maximum recursion level organizeChild uses when placing conditional questions under
         * their trigger.
         */
        private const val MAX_LEVEL_CHILD = 3
        private const val TAG = "FormRepository"
    }
}
