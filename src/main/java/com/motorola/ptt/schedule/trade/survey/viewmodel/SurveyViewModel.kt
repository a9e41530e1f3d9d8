/*
 * Holds the state of one survey being filled in against a form. Answers are cached in memory on
 * currentSurvey and then stored or sent through SurveyRepository, while FormRepository supplies
 * the form, whose questions are expanded once per theme. A conditional question depends on one
 * option of a parent question. Selecting or clearing an option updates conditionalOptionRemoteId
 * or conditionalCheckboxQuestionAnswered, emits on dependentQuestions and cascades through
 * handleChildQuestion to clear child answers and pictures. The validation methods compare
 * currentSurvey with form.value and store offending keys in public fields. Photo files are named
 * from form, survey, theme and question ids and move between a tmp and a base directory on load
 * and save.
 */
package com.motorola.ptt.schedule.trade.survey.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.motorola.ptt.MainApp
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionOption
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.model.ThemeItem
import com.motorola.ptt.schedule.trade.form.repository.FormRepository
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.repository.SurveyRepository
import com.motorola.ptt.util.combine
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.forEachParallel
import com.motorola.ptt.util.map
import com.motorola.ptt.util.updateWith
import java.io.File

class SurveyViewModel(
    app: Application
) : AndroidViewModel(app) {
    /**
     * Only restrictForm writes this, and it only ever sets it to true.
     */
    var isRestricted = false
    private val formRepository = FormRepository(app)
    private val surveyRepository = SurveyRepository(app)
    private val form = MediatorLiveData<Form>()
    private val hasDraft = MediatorLiveData<Boolean>()
    /**
     * Filled by isImeiValid with (questionId, themeId) pairs, in that order.
     */
    var incorrectImeiQuestions: MutableList<Pair<Long?, Long?>>? = mutableListOf()
    /**
     * Filled by isSurveyComplete with (themeId, questionId) pairs, the reverse of
     * incorrectImeiQuestions.
     */
    var missingQuestions: Set<Pair<Long?, Long?>> = setOf()
    var barcodeAnswers = mutableMapOf<Pair<Long?, Long?>, String?>()
    var searchQuery: String = ""
    /**
     * cacheAnswer only ever sets this to false, on a new survey, a new answer or a changed answer
     * text; checkSavedAnswers reports it.
     */
    var allAnswersSaved = true
    /**
     * Replaced with a new repository source on every getAllSurvey call.
     */
    private var surveyLiveData = MutableLiveData<List<Survey>>()
    val surveys = MediatorLiveData<List<Survey>>()
    /**
     * Emits (question, option remoteId) each time an option is selected or cleared, so observers
     * can re-check the children of that option.
     */
    val dependentQuestions = MediatorLiveData<Pair<FormQuestion, Long?>>()
    /**
     * Maps each child question to its parent option, as found by initConditionalQuestions; the
     * value is null when no option in the form has that remote id.
     */
    var conditionalQuestions = mutableMapOf<FormQuestion, FormQuestionOption?>()
    /**
     * Keyed by (question remoteId, theme remoteId), holding the single chosen option remoteId of a
     * dropdown or multiple-choice question.
     */
    var conditionalOptionRemoteId = mutableMapOf<Pair<Long?, Long?>, Long?>()
    /**
     * Each checked option is stored as its own triple, because these question types allow several
     * options at once.
     */
    var conditionalCheckboxQuestionAnswered =
        mutableSetOf<Triple<Long?, Long?, Long?>>() // questionId x theme x option
    var currentQuestion: FormQuestion? = null
    var currentTempPath: String? = null
    var isFiltering: Boolean = false
    var selectedThemes: MutableSet<String>? = null
    var currentSurvey: Survey? = null
    var currentQuestionPosition: Int = 0
    var triedToSend: Boolean = false

    // A conditional question is only shown once its parent option has been answered
    fun shouldShowQuestion(formQuestion: FormQuestion): Boolean {
        val parentRemoteOptionId = formQuestion.remoteParentOptionId
        // For example, a question with parent option 7 in theme 3 is shown if any dropdown key for
        // theme 3 maps to 7, or if some checkbox triple has theme 3 and option 7.
        val hasParentAnswered =
            conditionalOptionRemoteId.filterKeys { (_, themeRemoteId) ->
                themeRemoteId == formQuestion.theme?.remoteId
            }
                .filterValues { it == formQuestion.remoteParentOptionId }
                .isNotEmpty() || conditionalCheckboxQuestionAnswered.any {
                formQuestion.remoteParentOptionId == it.third &&
                        formQuestion.theme?.remoteId == it.second
            }

        // A question without a parent option id is always shown.
        return !(parentRemoteOptionId != null && !hasParentAnswered)
    }

    /**
     * Removes one option from the stored answer of a question, matched by local question id and
     * local theme id.
     */
    private fun removeOption(
        question: FormQuestion,
        optionRemoteId: Long?
    ) {
        val answer = currentSurvey?.answers?.firstOrNull {
            it.questionId == question.id && it.themeId == question.theme?.id
        }?.removeOption(question, optionRemoteId)
        // If no answer matched, answer is null, the check passes, and the filter keeps every
        // entry, so nothing changes.
        if (answer?.answer.isNullOrEmpty()) {
            currentSurvey?.answers = currentSurvey?.answers?.filter { it != answer }.orEmpty()
        }
    }

    fun answerQuestionOption(
        formQuestion: FormQuestion,
        option: FormQuestionOption?,
        isSelected: Boolean = false
    ) {
        // These two types hold a single option per question and theme; every other type goes
        // through the checkbox set in the else branch.
        if (formQuestion.type == FormQuestionType.DROPDOWN || formQuestion.type == FormQuestionType.MULTIPLE_CHOICE) {
            val key = formQuestion.remoteId to formQuestion.theme?.remoteId
            val previouslyAnswered = conditionalOptionRemoteId[key]
            if (isSelected) {
                // Switching from option 5 to option 8 first emits (q, 5) and clears the children
                // of 5, then stores 8 and emits (q, 8).
                if (previouslyAnswered != null && (previouslyAnswered != option?.remoteId)) {
                    dependentQuestions.value = formQuestion to previouslyAnswered
                    handleChildQuestion(formQuestion.theme?.remoteId, previouslyAnswered)
                }
                conditionalOptionRemoteId[key] = option?.remoteId
                dependentQuestions.value = formQuestion to option?.remoteId
            } else {
                // Clearing does nothing unless an option was stored for this question and theme.
                previouslyAnswered?.let {
                    conditionalOptionRemoteId.remove(key)
                    removeOption(formQuestion, it)
                    dependentQuestions.value = formQuestion to it
                    handleChildQuestion(formQuestion.theme?.remoteId, it)
                }
            }
        } else {
            if (isSelected) {
                conditionalCheckboxQuestionAnswered.add(
                    Triple(formQuestion.remoteId, formQuestion.theme?.remoteId, option?.remoteId)
                )
                dependentQuestions.value = formQuestion to option?.remoteId
            } else {
                conditionalCheckboxQuestionAnswered.remove(
                    Triple(formQuestion.remoteId, formQuestion.theme?.remoteId, option?.remoteId)
                )
                dependentQuestions.value = formQuestion to option?.remoteId
                // Children of the option are cleared before the option is removed from the
                // parent's own answer.
                handleChildQuestion(formQuestion.theme?.remoteId, option?.remoteId)
                removeOption(formQuestion, option?.remoteId)
            }
        }
    }

    /**
     * Matches children by parent option remote id and theme remote id. It needs
     * conditionalQuestions to be filled by initConditionalQuestions first.
     */
    private fun handleChildQuestion(themeId: Long?, optionId: Long?) {
        conditionalQuestions.keys.filter {
            it.remoteParentOptionId == optionId &&
                    it.theme?.remoteId == themeId
        }.forEach { question ->
            val answers = question.answers

            // Delete pictures
            if (question.type == FormQuestionType.IMAGE || question.type == FormQuestionType.PHOTO) {
                deletePictures(question)
                deleteTmpPictures(question)
            }

            // Delete answers
            answers?.forEach {
                // Removes the answers carried on the question object itself.
                currentSurvey?.answers = currentSurvey?.answers.orEmpty().minus(it)
            }
            // Also drops any survey answer with the same local question and theme id, even if it
            // was not carried on the question object.
            currentSurvey?.let { survey ->
                survey.answers = survey.answers?.filter {
                    !(it.questionId == question.id && it.themeId == question.theme?.id)
                }
            }

            // Delete children with options
            question.formQuestionOptions?.forEach { option ->
                if (hasChild(option)) answerQuestionOption(question, option, false)
            }
        }
    }

    /**
     * Matches on option remote id only, in any theme.
     */
    fun hasChild(option: FormQuestionOption?) = conditionalQuestions.keys.find {
        it.remoteParentOptionId == option?.remoteId
    } != null

    fun getForm() = form

    fun fillForm(formSummary: Form) {
        // Any of these three being null stops the load. Note that isSent is what gets passed on as
        // hasInternet.
        val localFormId = formSummary.id ?: return
        val remoteFormId = formSummary.remoteId ?: return
        val hasInternet = formSummary.isSent ?: return
        val remoteSurveyId = formSummary.posId
        val answeredQuestions =
            formRepository.fillForm(remoteFormId, localFormId, hasInternet, remoteSurveyId).map {
                val answers = currentSurvey?.answers.orEmpty()

                // With themes, each theme yields a HEADER, a copy of every question bound to that
                // theme with the answers for (question id, theme id), and then a FOOTER. For
                // example, 2 themes with 3 questions give 10 entries.
                if (it.themeItems.isNotEmpty()) {

                    // Group answers by question and theme
                    val ansByQuestionAndTheme = answers
                        .groupBy { it.questionId to it.themeId }

                    // Group answers by theme
                    it.formQuestions =
                        it.themeItems.map { theme ->
                            listOf(
                                FormQuestion(
                                    type = FormQuestionType.HEADER,
                                    theme = theme
                                )
                            ) + it.formQuestions
                                .map { q ->
                                    q.copy(
                                        theme = theme,
                                        answers = ansByQuestionAndTheme[q.id to theme.id]
                                    )
                                } + FormQuestion(
                                type = FormQuestionType.FOOTER,
                                theme = theme
                            )
                        }
                            .flatten()
                } else {
                    // Without themes the result is a single block with a blank ThemeItem. For
                    // example, 3 questions give 5 entries.
                    val ansByQuestion = answers.groupBy { it.questionId }

                    it.formQuestions = listOf(
                        FormQuestion(type = FormQuestionType.HEADER, theme = ThemeItem(null, "")),
                        *(it.formQuestions.map { q -> q.copy(answers = ansByQuestion[q.id]) }
                            .toTypedArray()),
                        FormQuestion(type = FormQuestionType.FOOTER, theme = ThemeItem(null, ""))
                    )
                }
                // Runs on the expanded list, so each themed copy gets its own entry in the map.
                initConditionalQuestions(it)
                it
            }

        // Copies stored images back into the tmp directory, so that editing works on tmp files
        // until saveSurvey moves them back.
        moveImages(nextSurveyId ?: currentSurvey?.id, false)

        form.updateWith(answeredQuestions)
    }

    /**
     * Adds entries to the shared map and never clears it. A child whose parent option is absent
     * maps to null.
     */
    fun initConditionalQuestions(form: Form) {
        val conditionalQuestions =
            form.formQuestions.filter { it.remoteParentOptionId != null }
        val allOptions = form.formQuestions
            .flatMap { it.formQuestionOptions }

        conditionalQuestions.forEach { question ->
            this.conditionalQuestions[question] =
                allOptions.firstOrNull { option ->
                    option.remoteId == question.remoteParentOptionId
                }
        }
    }

    /**
     * Returns false if this call or any earlier cacheAnswer call cleared allAnswersSaved.
     */
    fun checkSavedAnswers(surveyAnswers: List<SurveyAnswer>): Boolean {
        OLog.d("SurveyViewModel", "Checking if the current answered questions are in the database...")
        surveyAnswers.forEach {
            cacheAnswer(it)
        }
        return allAnswersSaved
    }

    fun cacheAnswer(surveyAnswer: SurveyAnswer?) {
        // Null or empty answers are ignored and leave currentSurvey untouched.
        if (surveyAnswer != null && !surveyAnswer.isNullOrEmpty()) {
            // A newly created survey already contains this answer, so the loop below matches it
            // and it is not appended a second time.
            val newValue = currentSurvey ?: run {
                OLog.d("SurveyViewModel", "Creating current survey object with $surveyAnswer")
                allAnswersSaved = false
                Survey(
                    formId = form.value?.id,
                    formRemoteId = form.value?.remoteId,
                    answers = listOf(surveyAnswer),
                    formVersion = form.value?.version ?: 0,
                    isWorking = true,
                    timestamp = System.currentTimeMillis()
                )
            }

            var newAnswer = true
            newValue.answers.orEmpty().forEach {
                // An answer is identified by theme, remote question, remote form and remote POS;
                // the local ids are then overwritten from the incoming answer.
                if (
                    it.themeId == surveyAnswer.themeId &&
                    it.remoteQuestionId == surveyAnswer.remoteQuestionId &&
                    it.remoteFormId == surveyAnswer.remoteFormId &&
                    it.remotePosId == surveyAnswer.remotePosId
                ) {
                    it.formId = surveyAnswer.formId
                    it.remoteFormId = surveyAnswer.remoteFormId
                    it.questionId = surveyAnswer.questionId
                    it.remoteQuestionId = surveyAnswer.remoteQuestionId
                    it.themeId = surveyAnswer.themeId
                    it.remoteProductId = surveyAnswer.remoteProductId
                    it.remoteBrandId = surveyAnswer.remoteBrandId
                    it.surveyId = surveyAnswer.surveyId
                    it.remotePosId = surveyAnswer.remotePosId
                    // Only a change in the answer text clears the flag; changes to ids alone do
                    // not.
                    if (it.answer != surveyAnswer.answer) allAnswersSaved = false
                    it.answer = surveyAnswer.answer
                    newAnswer = false
                }
            }

            if (newAnswer) {
                allAnswersSaved = false
                OLog.d("SurveyViewModel", "Caching new new answer $surveyAnswer")
                newValue.answers = (newValue.answers.orEmpty()) + listOf(surveyAnswer)
            }

            currentSurvey = newValue
        }
    }

    fun saveSurvey(survey: Survey) {
        OLog.d("SurveyViewModel", "Saving the following list of answers: ${survey.answers?.joinToString(";\n")}")
        // Only surveys marked as working are written, but images are moved from tmp to base in
        // either case.
        if (survey.isWorking == true) {
            surveyRepository.saveSurvey(survey)
        }
        moveImages(survey.id, true)
    }

    /**
     * When set, this takes priority over currentSurvey's id when image paths are built.
     */
    var nextSurveyId: Long? = null

    fun loadNextSurveyId() { nextSurveyId = surveyRepository.getNextSurveyId() }

    fun sendSurvey(survey: Survey) {
        OLog.d("SurveyViewModel", "Sending the following list of answers: ${survey.answers?.joinToString(";\n")}")
        surveyRepository.sendSurvey(survey)
    }

    fun discardSurveyAnswers() {
        if (form.value != null) {
            // Deletes the image files of every photo or image question in the form before the
            // answers are discarded.
            deleteRelatedImages(form.value ?: return)
            surveyRepository.discardSurveyAnswers(currentSurvey)
        } else {
            OLog.d("SurveyViewModel", "It was not possible to discard survey answers because form is null")
        }
    }

    fun discardAllDrafts(posRemoteId: Long?, date: String) {
        OLog.d("SurveyViewModel", "Discard all drafts for current form.")
        // The observer runs on every emission from the returned source. It marks that no draft
        // exists and deletes the images of each unsent item.
        surveyRepository.discardAllDrafts(posRemoteId, date).observeForever {
            hasDraft.value = false
            it.filter {
                it.isSent == false
            }.forEachParallel {
                deleteRelatedImages(it)
            }
        }
    }

    private fun deletePictures(entries: Set<String?>) {
        // For each path whose file exists, repository rows that have that path as their answer are
        // removed before the file is deleted.
        entries.forEach { path ->
            val file = File(path ?: "")
            if (file.exists()) {
                OLog.d("SurveyViewModel", "Delete Picture: $path")
                surveyRepository.deleteByAnswer(path)
                file.delete()
            }
        }
        // Drops every answer whose text equals one of the paths, whether or not the file existed.
        currentSurvey?.let { survey ->
            survey.answers = survey.answers?.filter { it.answer !in entries }
        }
    }

    fun deletePictures(formQuestion: FormQuestion?) {
        deletePictures(setOf(imageTmpPath(formQuestion), imagePath(formQuestion)))
    }

    fun deleteTmpPictures(formQuestion: FormQuestion?) {
        deletePictures(setOf(imageTmpPath(formQuestion)))
    }

    private fun moveImages(surveyId: Long?, isSaveImages: Boolean) {
        // Saving moves tmp to base, and loading moves base to tmp. A null survey id skips the
        // move.
        val (source, target) = if (isSaveImages) {
            PATH_TMP to BASE_PATH
        } else {
            BASE_PATH to PATH_TMP
        }

        surveyId?.let { surveyRepository.moveImageFiles(it, source, target, isSaveImages) }
    }

    fun getAllSurvey(form: Form) {
        val id = form.id ?: return

        // Answers are grouped by survey id, so each survey below receives only its own answers, or
        // an empty list if it has none.
        val formAnswers = formRepository.getFormAnswers(id).map { answers ->
            answers.groupBy { it.surveyId }
        }

        surveyLiveData = surveyRepository.getAllSurveys(id)

        val surveyMerged = formAnswers.combine(surveyLiveData)
        val data = surveyMerged.map { (answers, surveys) ->
            surveys.map { survey ->
                survey.copy(answers = answers[survey.id].orEmpty())
            }
        }

        surveys.updateWith(
            data
        )
    }

    /**
     * The survey id is chosen in this order: the explicit argument, then nextSurveyId, then
     * currentSurvey's id. A null question gives null.
     */
    fun imageTmpPath(formQuestion: FormQuestion?, surveyId: Long? = null): String? {
        return formQuestion?.let {
            Companion.imageTmpPath(
                it,
                surveyId
                    ?: nextSurveyId
                    ?: currentSurvey?.id
            )
        }
    }

    fun imagePath(formQuestion: FormQuestion?, surveyId: Long? = null): String? {
        return formQuestion?.let {
            Companion.imagePath(
                it,
                surveyId
                    ?: nextSurveyId
                    ?: currentSurvey?.id
            )
        }
    }

    fun isSurveyComplete(): Boolean {
        // Keys are (local theme id, local question id) for required questions that
        // shouldShowQuestion currently allows.
        val requiredQuestions = form.value?.formQuestions?.filter {
            it.isRequired && shouldShowQuestion(it)
        }?.map {
            Pair(it.theme?.id, it.id)
        }?.toSet() ?: setOf()

        // Only non-empty answers that have a question id and fall within the required keys count.
        val answeredQuestions = currentSurvey?.answers?.filter {
            !it.isNullOrEmpty() && it.themeId to it.questionId in requiredQuestions
        }?.map {
            it.themeId to it.questionId
        }?.filter {
            it.second != null
        }?.toSet() ?: setOf()

        val currentAnsweredQuestions = answeredQuestions.map { Pair(it.first, it.second) }.toSet()
        // For example, required {(1,10),(1,11)} with answered {(1,10)} leaves missing {(1,11)},
        // and the method returns false. With no form, nothing is required and it returns true.
        missingQuestions = (requiredQuestions - currentAnsweredQuestions).map {
            it.first to it.second
        }.toSet()

        return currentAnsweredQuestions.containsAll(requiredQuestions)
    }

    fun isSomeAnswerOutOfRange(): Boolean {
        // Groups by remote id, so themed copies of one question share one entry, and the first
        // copy supplies the bounds.
        val numericalQuestions = form.value?.formQuestions
            ?.filter { it.isNumerical() && (it.maxAnswerValue != null || it.minAnswerValue != null) }
            ?.groupBy { it.remoteId } ?: emptyMap()

        val surveyNumericalAnswers =
            currentSurvey?.answers?.filter {
                it.remoteQuestionId in numericalQuestions.keys
            }

        return surveyNumericalAnswers?.any {
            val question = numericalQuestions[it.remoteQuestionId]?.first()
            val value = it.answer?.toDoubleOrNull()
            val minValue = question?.minAnswerValue
            val maxValue = question?.maxAnswerValue
            // For example, with min 0 and max 100, the answer "150" counts as out of range, while
            // "abc" does not parse and is skipped.
            value != null && (minValue?.let { minVal -> value < minVal } == true || maxValue?.let { maxVal -> value > maxVal } == true)
        } ?: true
    }

    fun isImeiValid(): Boolean {
        // Only visible IMEI questions are checked, by local question id.
        val imeiQuestionIds = form.value?.formQuestions
            ?.filter { it.type == FormQuestionType.IMEI && it.isVisible == true }
            ?.mapNotNull { it.id }
            ?.toSet() ?: setOf()

        incorrectImeiQuestions = currentSurvey?.answers
            ?.filter {
                imeiQuestionIds.contains(it.questionId)
            }
            ?.filter {
                // Takes the first form question with this id, which for themed forms is the copy
                // in the first theme.
                val formQuestion =
                    form.value?.formQuestions?.firstOrNull {
                        question -> question.id == it.questionId
                    }

                // Required questions flag any answer shorter than 15 characters. Optional ones
                // flag it only when it is non-empty, so an empty optional answer passes.
                if (formQuestion != null && formQuestion.isRequired) {
                    (it.answer?.length < 15)
                } else {
                    it.answer?.length > 0 && it.answer?.length < 15
                }
            }
            ?.map {
                it.questionId to it.themeId
            }
            ?.toMutableList()

        // Valid when nothing was flagged.
        return incorrectImeiQuestions?.isEmpty() ?: true
    }

    /**
     * Returns true for an empty answer list or when every answer is blank for the form's
     * questions. With no survey or null answers it returns false.
     */
    fun isSurveyEmpty(): Boolean {
        if (currentSurvey?.answers?.isEmpty() == true) {
            return true
        }

        return this.currentSurvey?.answers?.all {
            it.isNullOrBlank(form.value?.formQuestions)
        } ?: return false
    }

    fun restrictForm() {
        isRestricted = true
    }

    fun getHasDraft() = hasDraft

    fun hasDrafts() = hasDraft.value

    fun getHasDraft(posRemoteId: Long?, date: String) {
        // Attaches the repository's draft flag for this POS and date to hasDraft.
        hasDraft.updateWith(surveyRepository.hasDrafts(posRemoteId, date))
    }

    /**
     * Paths come from nextSurveyId or currentSurvey's id, not from this form, so the current
     * survey's files are the ones removed.
     */
    fun deleteRelatedImages(form: Form) {
        form.formQuestions.filter {
            it.type in setOf(FormQuestionType.PHOTO, FormQuestionType.IMAGE)
        }.forEachParallel { question ->
            deletePictures(question)
        }
    }

    /**
     * Handles photo and image questions with answers, or whose answers are null.
     */
    fun renameImages(surveyId: Long?) {
        form.value?.formQuestions?.filter {
            it.type in setOf(FormQuestionType.PHOTO, FormQuestionType.IMAGE) &&
            (it.answers?.isNotEmpty() ?: true)
        }?.forEachParallel { question ->
            try {
                // The source path is built before nextSurveyId changes, so it still uses the old
                // id, while the target uses surveyId.
                File(imagePath(question)).renameTo(File(imagePath(question, surveyId)))
                File(imageTmpPath(question)).renameTo(File(imageTmpPath(question, surveyId)))
            } catch (e: Exception) {
                OLog.e(TAG, "Could not read file!")
            }
        }

        // Must come after the renames, because paths built without an id read nextSurveyId.
        nextSurveyId = surveyId
    }

    fun discardDraftsByFormId(formId: Long?) {
        formId?.let {
            surveyRepository.deleteDraftsByFormId(it)
        }
    }

    companion object {
        const val PHOTO_EXTENSION = "jpg"
        private const val SURVEY_PATH = "/trade/survey"
        private const val SURVEY_PATH_TMP = "/trade/survey/tmp"
        const val TAG = "SurveyViewModel"
        /**
         * Both roots are computed once, from the app's files directory, when the companion is
         * first used.
         */
        private val PATH_TMP: String = MainApp.getInstance()?.filesDir?.absolutePath + SURVEY_PATH_TMP
        private val BASE_PATH: String = MainApp.getInstance()?.filesDir?.absolutePath + SURVEY_PATH

        /**
         * Missing ids become 0. For example, form 4, survey 12, no theme and question 9 give
         * ".../trade/survey/tmp/form-4-survey-12-theme-0-question-9", and imageTmpPath then
         * appends ".jpg".
         */
        private fun imageTmpDirectory(
            formQuestion: FormQuestion,
            surveyId: Long?
        ) = "$PATH_TMP/form-${formQuestion.formId ?: 0L}-survey-${surveyId ?: 0L}-theme-${formQuestion.theme?.id ?: 0L}-question-${formQuestion.id ?: 0L}"

        private fun imageDirectory(
            formQuestion: FormQuestion,
            surveyId: Long?
        ) = "$BASE_PATH/form-${formQuestion.formId ?: 0L}-survey-${surveyId ?: 0L}-theme-${formQuestion.theme?.id ?: 0L}-question-${formQuestion.id ?: 0L}"

        /**
         * Tmp and base paths differ only in their root, which is what lets moveImageFiles pair
         * files between the two directories.
         */
        fun imageTmpPath(formQuestion: FormQuestion, surveyId: Long?): String {
            val path = imageTmpDirectory(formQuestion, surveyId)
            OLog.d(TAG, "Directory Path: $path")

            return "$path.$PHOTO_EXTENSION"
        }

        fun imagePath(formQuestion: FormQuestion, surveyId: Long?): String {
            val path = imageDirectory(formQuestion, surveyId)
            OLog.d(TAG, "Directory Path: $path")

            return "$path.$PHOTO_EXTENSION"
        }
    }
}
