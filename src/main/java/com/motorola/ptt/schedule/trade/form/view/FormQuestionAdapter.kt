/*
 * A RecyclerView adapter that shows survey form questions, builds a separate item view for each
 * question type, narrows the list by a theme-name search or by selected themes, and saves answers
 * typed into item views. setItems stores the full list, and filter or filterByThemes then derive
 * the visible list from it. Before each swap, answers from the currently tracked views are cached
 * into the view model. fillQuestionsWithAnswers then gives every visible question its saved
 * answers or a blank default, and notifyDataSetChanged redraws the list. Bound holders are tracked
 * by (question id, theme id), so getAnswers and updateTheme can reach their views later.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.content.Context
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.enumerate
import com.motorola.ptt.util.StringUtils
import java.util.Locale

class FormQuestionAdapter(
    var context: Context,
    var viewModel: SurveyViewModel
) :
    RecyclerView.Adapter<FormQuestionAdapter.FormQuestionViewHolder>(), Filterable {

    /**
     * Visible, filtered list. Adapter positions and view types index into it.
     */
    private var questions: List<@JvmSuppressWildcards FormQuestion> = listOf()

    /**
     * Filled on bind and never cleared, so a key maps to the last holder bound for that question,
     * even if the holder has since been recycled.
     */
    private val questionItemHolders = mutableMapOf<Pair<Long?, Long?>, FormQuestionViewHolder>()
    private val themePositions = mutableMapOf<Long, MutableSet<Int>>()
    private val answersIds = mutableMapOf<Pair<Long?, Long?>, MutableList<@JvmSuppressWildcards SurveyAnswer>>()

    private var themeQuestions = mapOf<Long?, List<FormQuestion>>()
    private var query = ""
    private var selectedThemes = setOf<String>()
    private var allQuestions = listOf<FormQuestion>()
    private val positionIds = mutableMapOf<Pair<Long?, Long?>, Int>()

    init {
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormQuestionViewHolder {
        // The view type is the adapter position, so the question decides the item view
        val item = questions[viewType]
        // Types not listed here fall back to a text view.
        val itemView = when (item.type) {
            FormQuestionType.HEADER -> HeaderItemView(context, viewModel)
            FormQuestionType.BARCODE, FormQuestionType.IMEI -> BarcodeItemView(context, viewModel)
            FormQuestionType.INTEGER, FormQuestionType.DECIMAL, FormQuestionType.VALUE -> NumberItemView(context, viewModel)
            FormQuestionType.ALPHANUMERIC -> TextItemView(context, viewModel)
            FormQuestionType.DROPDOWN -> SpinnerItemView(context, viewModel)
            FormQuestionType.MULTIPLE_CHOICE -> RadioItemView(context, viewModel)
            FormQuestionType.CHECKBOX -> CheckboxItemView(context, viewModel)
            FormQuestionType.DATE -> DateItemView(context, viewModel)
            FormQuestionType.TIME -> TimeItemView(context, viewModel)
            FormQuestionType.PHOTO, FormQuestionType.IMAGE -> ImageItemView(context, viewModel)
            FormQuestionType.FOOTER -> FooterItemView(context, viewModel)
            else -> TextItemView(context, viewModel)
        }

        return FormQuestionViewHolder(itemView)
    }

    /**
     * Saves the answer before the view goes off screen. getOrNull returns null for a layout
     * position outside the current list, for example after the list shrank, so no answer is cached
     * in that case.
     */
    override fun onViewDetachedFromWindow(holder: FormQuestionViewHolder) {
        val itemView = holder.surveyItemView
        if (itemView is QuestionItemView) {
            if (questions.getOrNull(holder.layoutPosition)?.isVisible == true) {
                itemView.getAnswer()?.let { cache(it) }
            }
        }
        super.onViewDetachedFromWindow(holder)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    override fun onBindViewHolder(holder: FormQuestionViewHolder, position: Int) {
        val question = questions[position]
        val key = Pair(question.id, question.theme?.id)
        questionItemHolders[key] = holder
        positionIds[key] = position

        question.theme?.id?.also {
            if (!themePositions.containsKey(it)) {
                themePositions[it] = mutableSetOf(position)
            } else {
                themePositions[it]?.add(position)
            }
        }

        // Runs for the whole list on every bind, so the view sees answers as they now stand in the
        // current survey.
        fillQuestionsWithAnswers()
        holder.surveyItemView.bind(questions, position)
    }

    /**
     * First empties the visible list, then filter() rebuilds it from allQuestions using the view
     * model's current search query.
     */
    fun setItems(questionList: List<FormQuestion>) {
        updateItems()

        themeQuestions = questionList.groupBy { it.theme?.id }

        allQuestions = questionList
        filter()
    }

    /**
     * Calling with no argument empties the adapter. A full refresh is used because view types are
     * positions.
     */
    fun updateItems(questionList: List<FormQuestion> = listOf()) {
        questions = questionList
        notifyDataSetChanged()
    }

    /**
     * Rebinds every question in the same theme whose parent option matches. For example, choosing
     * option 7 in theme 3 refreshes each theme-3 question with remoteParentOptionId 7. A null
     * optionId matches questions that have no parent option. A failed notify is logged and not
     * thrown.
     */
    fun updateConditionalQuestionsChanged(formQuestion: FormQuestion, optionId: Long?) {
        questions.forEachIndexed { i, q ->
            if (q.remoteParentOptionId == optionId && formQuestion.theme?.id == q.theme?.id) {
                try {
                    notifyItemChanged(i)
                } catch (x: Exception)
                {
                    OLog.e("SurveyActivity", x.toString())
                }
            }
        }
    }

    /**
     * Reads answers live from the tracked views. Views that give no answer are dropped.
     */
    fun getAnswers(): List<SurveyAnswer> {
        return questionItemHolders.entries.mapNotNull { it.value.surveyItemView as? QuestionItemView }
            .mapNotNull { it.getAnswer() }
    }

    fun updateTheme(themeId: Long?) {
        val enumerate = questions.enumerate().filter { it.second.theme?.id == themeId }

        // Splits the theme's matches into their positions and the questions themselves. The
        // answers are cached before those positions are rebound.
        val (indices, themeItems) = enumerate.unzip()
        cache(themeItems)

        indices.forEach {
            notifyItemChanged(it)
        }
    }

    private fun cache(questions: List<FormQuestion>) {
        // Only questions that still have a tracked holder add an answer.
        val pairs = questions.mapNotNull { questionItemHolders[Pair(it.id, it.theme?.id)] }
        val questionItemViews = pairs.map { it.surveyItemView }
            .mapNotNull { it as? QuestionItemView }

        questionItemViews.mapNotNull { it.getAnswer() }
            .forEach { cache(it) }
    }

    /**
     * Each call appends, so one key can collect several answers. Each answer is also passed to the
     * view model.
     */
    private fun cache(answer: SurveyAnswer) {
        val key = Pair(answer.questionId, answer.themeId)
        if (!answersIds.containsKey(key)) {
            answersIds[key] = mutableListOf()
        }

        answersIds[key]?.add(answer)

        viewModel.cacheAnswer(answer)
    }

    private fun simplify(search: String): String {
        // Lowercases with the ROOT locale so results do not depend on the device language, then
        // trims. Example: "  North " becomes "north" before normalizing.
        return StringUtils.getNormalizedString(search.lowercase(Locale.ROOT).trim())
    }

    fun filterByThemes() {
        // A null selection in the view model keeps the previous selection.
        viewModel.selectedThemes?.also {
            selectedThemes = it
        }

        cache(questions)

        // Unlike filter(), an empty selection shows no questions at all.
        if (selectedThemes.isNotEmpty()) {
            questions = allQuestions.filter { it.theme?.name in selectedThemes }
        } else {
            questions = listOf()
        }

        fillQuestionsWithAnswers()
        updateItems(questions)
    }

    fun filter() {
        query = viewModel.searchQuery
        // Caches before the list is replaced, so answers in the views shown now are not lost.
        cache(questions)
        questions = if (query.isEmpty()) {
            allQuestions
        } else simplify(query).let { s ->
            // Questions without a theme name are always kept
            allQuestions.filter {
                // Substring match on the simplified theme name. The query "north" keeps a theme
                // named "Northwest".
                it.theme?.name?.let { name -> simplify(name).contains(s) } ?: true
            }
        }

        fillQuestionsWithAnswers()
        updateItems(questions)
    }

    private fun fillQuestionsWithAnswers() {
        // Saved answers are grouped by the same (question id, theme id) key the adapter uses.
        val answers = viewModel.currentSurvey?.run {
            answers?.groupBy { Pair(it.questionId, it.themeId) }
        }
        questions.forEach { q ->
            q.answers = answers?.let {
                // When no saved answer exists for the key, the question gets one blank answer
                // instead. Choice types start as "[]", and the others start as an empty string.
                answers[Pair(q.id, q.theme?.id)]
            } ?: listOf(
                SurveyAnswer(
                    null,
                    q.formId,
                    q.remoteFormId,
                    q.id,
                    q.remoteId,
                    q.theme?.id,
                    remotePosId = viewModel.getForm().value?.posId,
                    answer = when (q.type) {
                        FormQuestionType.MULTIPLE_CHOICE,
                        FormQuestionType.DROPDOWN,
                        FormQuestionType.CHECKBOX -> "[]"
                        else -> ""
                    }
                )
            )
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this on a worker thread; publishResults then filters and notifies on the
             * UI thread.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                // Passes the list through unchanged. The real narrowing happens in publishResults
                // through filter(), which reads the query stored in the view model.
                val filterResults = FilterResults()
                filterResults.values = questions

                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                viewModel.searchQuery = charSequence?.toString() ?: ""
                this@FormQuestionAdapter.filter()
            }
        }
    }

    /**
     * The id is the position, so an id follows the slot, not the question.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position gets its own view type. This lets onCreateViewHolder look up the question, and
     * holders are only reused at the same position.
     */
    override fun getItemViewType(position: Int) = position

    inner class FormQuestionViewHolder(val surveyItemView: SurveyItemView) :
        RecyclerView.ViewHolder(surveyItemView)

    companion object {
        const val TAG = "FormQuestionAdapter"
    }
}
