/*
 * Lets the user build a report template by choosing a name, a date range, a form, a question, an
 * aggregation and an axis, and then starts the report. onCreate reads any saved template and form
 * list from the intent extras and then calls bind, which wires every widget to the shared
 * reportTemplate and to the ReportTemplateViewModel LiveData. The start and end date LiveData
 * observe each other and keep the range at most thirty days long. Loading forms fills the question
 * spinner through the view model's mediators, and a placeholder "choose an option" entry is kept
 * at index 0. The send button serialises the template to JSON for the result and for
 * ReportProgressActivity.
 */
package com.motorola.ptt.report.view

import android.app.Activity
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.report.model.AggregationType
import com.motorola.ptt.report.model.AxisType
import com.motorola.ptt.report.model.ReportTemplate
import com.motorola.ptt.report.viewmodel.ReportTemplateViewModel
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.compareTo
import com.motorola.ptt.util.setIcon
import com.motorola.ptt.util.setSafeOnClickListener

import kotlinx.android.synthetic.main.activity_new_report.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 * Every listener below edits reportTemplate in place, so the object that is sent always reflects
 * the latest choice in each widget.
 */
class NewReportActivity : BaseActivity() {

    companion object {
        private const val TAG = "NewReportActivity"
        /**
         * Caps the date range in both date observers; 30 days is 2,592,000,000 ms, and the 24L
         * factor makes the product a Long.
         */
        private const val MAX_RANGE_DAYS = 30
        internal val ACCEPTED_QUESTION_TYPES = setOf(
            FormQuestionType.INTEGER,
            FormQuestionType.DECIMAL,
            FormQuestionType.VALUE
        )
    }

    /**
     * Replaced by getExtras before bind runs, then changed field by field by the widgets.
     */
    internal var reportTemplate: ReportTemplate = ReportTemplate()
    internal var hasInactiveForms = false
    /**
     * Follows the date radio button that is checked, both when the user picks one and when bind
     * preselects one.
     */
    internal var intervalOption = AnalyticsWrapper.IntervalOption.TODAY
    /**
     * A non-empty list from the extras lets bind skip the first getForms call and restore the
     * saved form's position.
     */
    internal var lastFormList: List<Form>? = null
    private var reportViewModel: ReportTemplateViewModel? = null
    /**
     * Shows the blocking disabled-feature dialog when a report feature update arrives and MainApp
     * reports the feature off; other actions are only logged.
     */
    private val newReportUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.let {
                when (it) {
                    "android.intent.action.REPORT_FEATURES_UPDATE" -> {
                        OLog.d(TAG, "Report feature update")
                        if (!MainApp.isReportFeatureOn()) {
                            showDisabledFeatureDialog()
                        }
                    }
                    else -> OLog.d(TAG, "Invalid case: $it")
                }
            }
        }
    }
    private var dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    internal val gson = Gson()

    /**
     * The steps run in a fixed order: the receiver is registered, the locale date format is set,
     * and the extras are loaded before bind, because bind reads reportTemplate and lastFormList
     * right away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_report)
        setSupportActionBar(findViewById<View>(R.id.tool_bar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.report_create_title)
        val filter = IntentFilter().apply {
            addAction("android.intent.action.REPORT_FEATURES_UPDATE")
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(newReportUpdateReceiver, filter)
        reportViewModel = ViewModelProvider(this).get(ReportTemplateViewModel::class.java)
        // Swaps the fixed pattern for the locale's best pattern built from the same day, month and
        // year fields.
        dateFormat = "dd/MM/yyyy".getDateFormatLike()
        searchableSetup()

        intent?.extras?.let { getExtras(it) }

        reportViewModel?.let {
            bind(it)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * "Leave" calls the superclass back handling directly and skips this dialog; "Cancel" only
     * closes it.
     */
    fun showDiscardReportConfigDialog() {
        val dialog = BaseDialog(this).apply {
            setTitle(R.string.report_template_leave_title)
            setDescription(R.string.report_template_leave_description)
            setPositiveColor(R.color.error)
            setPositiveButton(R.string.leave_label) {
                dismiss()
                super@NewReportActivity.onBackPressed()
            }
            setNegativeButton(R.string.cancel_label) {
                dismiss()
            }
            setCancelable(true)
        }
        dialog.showDialog()
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate so the local broadcast manager holds no receiver
        // after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(newReportUpdateReceiver)
        super.onDestroy()
    }

    /**
     * The dialog cannot be cancelled, so the only way out is OK, which restarts MainActivity in a
     * cleared task.
     */
    private fun showDisabledFeatureDialog(): BaseDialog {
        return BaseDialog(this).apply {
            setTitle(R.string.report_disabled_dialog_title)
            setDescription(R.string.report_disabled_dialog_description)
            setPositiveButton(R.string.ok_label, DialogInterface.OnClickListener { _, _ ->
                val intent = Intent(this@NewReportActivity, MainActivity::class.java)
                intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            })
            setCancelable(false)
        }.apply {
            showDialog()
        }
    }

    /**
     * Restores the saved template into the widgets and wires each control to the view model. Each
     * listener is installed before its first value is pushed, so that first value also goes
     * through the shared update path.
     */
    private fun bind(viewModel: ReportTemplateViewModel) {
        // The switch value is inverted here, so unchecked "show all" asks for active forms only,
        // the same as the switch listener below.
        if (lastFormList.isNullOrEmpty()) {
            viewModel.getForms(FormTheme.PRODUCT, !(switch_show_all_forms?.isChecked ?: false))
        }
        edit_text_report_name?.setText(reportTemplate.name)
        reportTemplate.startDate?.let {
            viewModel.startDate.postValue(it)
        }
        reportTemplate.endDate?.let {
            viewModel.endDate.postValue(it)
        }

        // Each preset sets the start to a fixed span before now and the end to now, and hides the
        // custom range fields; custom reuses the template dates or falls back to the last 24
        // hours.
        radio_group_report_date?.setOnCheckedChangeListener { _, checkedId ->
            val current = Calendar.getInstance().timeInMillis
            when (checkedId) {
                R.id.radio_button_report_today -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.TODAY
                    viewModel.startDate.postValue(
                        current - 24 * 60 * 60 * 1000 // 24 hours
                    )
                    viewModel.endDate.postValue(Calendar.getInstance().timeInMillis)
                    group_date_range.visibility = View.GONE
                }
                R.id.radio_button_report_week -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.LAST_WEEK
                    viewModel.startDate.postValue(
                        current - 7 * 24 * 60 * 60 * 1000 // 7 days
                    )
                    viewModel.endDate.postValue(Calendar.getInstance().timeInMillis)
                    group_date_range.visibility = View.GONE
                }
                R.id.radio_button_report_month -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.LAST_MONTH
                    viewModel.startDate.postValue(
                        current - 30L * 24 * 60 * 60 * 1000 // 30 days
                    )
                    reportViewModel?.endDate?.postValue(Calendar.getInstance().timeInMillis)
                    group_date_range.visibility = View.GONE
                }
                R.id.radio_button_report_custom_date -> {
                    intervalOption = AnalyticsWrapper.IntervalOption.CUSTOM
                    viewModel.startDate.postValue(
                        reportTemplate.startDate
                            ?: (current - 24 * 60 * 60 * 1000) // set default 24 hours
                    )
                    viewModel.endDate.postValue(reportTemplate.endDate ?: current)
                    group_date_range.visibility = View.VISIBLE
                }
            }
        }

        // Range in ms of the saved template, or 0 when either date is missing, so a new template
        // selects Today when DateUtils.isCurrentDay accepts the current time.
        val daysRange = reportTemplate.startDate?.let { start ->
            reportTemplate.endDate?.let { it - start }
        } ?: 0L

        val isCurrentDay = DateUtils.isCurrentDay(reportTemplate.endDate ?: Calendar.getInstance().timeInMillis)
        // The listener above is already set, so check() also posts the preset dates. Example: a
        // saved start 7×86,400,000 ms before an end date that isCurrentDay accepts selects Last
        // week; a saved range of 3 days falls to Custom.
        when {
            daysRange <= 24 * 60 * 60 * 1000L && isCurrentDay -> {
                intervalOption = AnalyticsWrapper.IntervalOption.TODAY
                radio_group_report_date.check(R.id.radio_button_report_today)
            }
            daysRange == 7 * 24 * 60 * 60 * 1000L && isCurrentDay -> {
                intervalOption = AnalyticsWrapper.IntervalOption.LAST_WEEK
                radio_group_report_date.check(R.id.radio_button_report_week)
            }
            daysRange == 30 * 24 * 60 * 60 * 1000L && isCurrentDay -> {
                intervalOption = AnalyticsWrapper.IntervalOption.LAST_MONTH
                radio_group_report_date.check(R.id.radio_button_report_month)
            }
            else -> {
                intervalOption = AnalyticsWrapper.IntervalOption.CUSTOM
                radio_group_report_date.check(R.id.radio_button_report_custom_date)
            }
        }

        // The start value is stored before the check. If the saved end is more than 30 days later,
        // the end moves to start + 30 days; for example, an end 45 days after the start becomes
        // start + 2,592,000,000 ms.
        viewModel.startDate.observe {
            edit_text_start_date?.setText(
                dateFormat.format(
                    it
                )
            )
            reportTemplate.startDate = it
            // keep the range within the allowed maximum
            val end = reportTemplate.endDate
            if (end != null && end - it > MAX_RANGE_DAYS * 24L * 60 * 60 * 1000) {
                viewModel.endDate.postValue(it + MAX_RANGE_DAYS * 24L * 60 * 60 * 1000)
            }
            send_btn?.isEnabled = reportTemplate.isComplete()
        }
        // The checks use the start date stored before this update. An end earlier than the start
        // pulls the start down to it, and an end more than 30 days after the start pushes the
        // start to end − 30 days. The clamped values meet both rules, so the observers stop
        // bouncing after one round.
        viewModel.endDate.observe {
            edit_text_end_date?.setText(
                dateFormat.format(
                    it
                )
            )
            if (it < reportTemplate.startDate) {
                viewModel.startDate.postValue(it)
            } else {
                // keep the range within the allowed maximum
                if (it - (reportTemplate.startDate ?: it) > MAX_RANGE_DAYS * 24L * 60 * 60 * 1000) {
                    viewModel.startDate.postValue(it - MAX_RANGE_DAYS * 24L * 60 * 60 * 1000)
                }
            }
            reportTemplate.endDate = it
            send_btn?.isEnabled = reportTemplate.isComplete()
            // The pickers are rebuilt from the new end: the start picker opens on the end day and
            // cannot pass it, and the end picker opens on the end day and cannot pass today.
            edit_text_start_date?.let { field ->
                setupPicker(
                    field,
                    viewModel.startDate,
                    it,
                    it
                )
            }
            edit_text_end_date?.let { field ->
                setupPicker(
                    field,
                    viewModel.endDate,
                    Calendar.getInstance().timeInMillis,
                    it,
                    true
                )
            }
        }

        // First picker setup: the start picker has no upper limit yet, and the end picker is
        // limited to today.
        edit_text_start_date?.let {
            setupCalendarField(it)
            setupPicker(it, viewModel.startDate)
        }
        edit_text_end_date?.let {
            setupCalendarField(it)
            setupPicker(it, viewModel.endDate, null, Calendar.getInstance().timeInMillis, true)
        }

        switch_show_all_forms?.run {
            setOnClickListener {
                viewModel.getForms(FormTheme.PRODUCT, !isChecked)
            }
        }

        // indexOfFirst gives -1 when the saved form is missing; setList then ignores that
        // position. This block is skipped when lastFormList is null.
        val savedFormIndex = lastFormList?.indexOfFirst { savedForm ->
            savedForm.remoteId == reportTemplate.form?.remoteId
        }
        savedFormIndex?.let { selectedFormIndex ->
            reportTemplate.form = lastFormList?.getOrNull(selectedFormIndex) ?: return@let
        }
        // Picking a real form loads its questions. The placeholder's title contains the "choose an
        // option" text, so it loads none, and a null title skips the load as well.
        spinner_form?.setList(
            options = lastFormList ?: listOf(),
            defaultItemPosition = savedFormIndex,
            setItem = {
                reportTemplate.form = it
                send_btn?.isEnabled = reportTemplate.isComplete()
                reportTemplate.form?.let { form ->
                    val hasAQuestionChosen = form.title?.contains(getString(R.string.choose_an_option))
                    if (hasAQuestionChosen == false) {
                        viewModel.getQuestions(form)
                    }
                }
            },
            toLabel = { it.title }
        )

        // Every new form list gets the saved form, or the placeholder, at index 0. setList then
        // selects index 0 and writes that form back into reportTemplate.
        viewModel.formsMediator.observe { forms ->
            val formList = ArrayList<Form>(forms.orEmpty())
            formList.addDefault(reportTemplate.form)
            lastFormList = formList
            spinner_form?.setList(
                options = formList,
                setItem = {
                    reportTemplate.form = it
                    send_btn?.isEnabled = reportTemplate.isComplete()
                    reportTemplate.form?.let { form ->
                        val hasAQuestionChosen = form.title?.contains(getString(R.string.choose_an_option))
                        if (hasAQuestionChosen == false) {
                            viewModel.getQuestions(form)
                        }
                    }
                },
                toLabel = { it.title }
            )
        }

        spinner_question?.setList(
            options = emptyList<FormQuestion>()
        )
        // The saved question is kept only if the newly loaded form has a question with the same
        // remoteId; otherwise the placeholder goes first and is selected.
        viewModel.currentFormMediator.observe { form ->
            val questions = ArrayList<FormQuestion>(form?.formQuestions.orEmpty())
            questions.addDefault(reportTemplate.question?.takeIf { q -> questions.any { it.remoteId == q.remoteId } })
            spinner_question?.setList(
                options = questions,
                toLabel = { it.title },
                setItem = {
                    reportTemplate.question = it
                    send_btn?.isEnabled = reportTemplate.isComplete()
                }
            )
        }

        // UNDEFINED is never offered. If the saved type is not in the list, indexOf returns -1,
        // setList falls back to position 0, and the template takes the first type.
        val aggregationList = AggregationType.values().filter { it != AggregationType.UNDEFINED }
        val defaultAggregationIndex = aggregationList.indexOf(reportTemplate.aggregationType)
        val defaultAggregation = aggregationList.getOrNull(defaultAggregationIndex)
        defaultAggregation?.let {
            reportTemplate.aggregationType = it
        }
        spinner_aggregation?.setList(
            options = aggregationList,
            defaultItemPosition = defaultAggregationIndex,
            toLabel = { getString(it.stringResource) },
            setItem = { reportTemplate.aggregationType = it ?: AggregationType.UNDEFINED }
        )

        // Axis choice follows the same rule as aggregation: UNDEFINED is excluded, and an unknown
        // saved axis falls back to the first entry.
        val axisList = AxisType.values().filter { it != AxisType.UNDEFINED }
        val defaultIndexAxis = axisList.indexOf(reportTemplate.mainAxis)
        val defaultAxis = axisList.getOrNull(defaultIndexAxis)
        defaultAxis?.let {
            reportTemplate.mainAxis = it
        }
        spinner_axis?.setList(
            options = axisList,
            defaultItemPosition = defaultIndexAxis,
            toLabel = { getString(it.stringResource) },
            setItem = { reportTemplate.mainAxis = it ?: AxisType.UNDEFINED }
        )

        // The button is disabled at the first click so a second tap cannot send twice before
        // finish() takes effect. The same JSON goes both into the result and to
        // ReportProgressActivity.
        send_btn?.run {
            setupEditTextListener()
            isEnabled = reportTemplate.isComplete()
            setOnClickListener {
                isEnabled = false
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra("extra_report_template_value", gson.toJson(reportTemplate))
                )
                startActivity(Intent(this@NewReportActivity, ReportProgressActivity::class.java)
                    .putExtra("extra_report_template_value", gson.toJson(reportTemplate)))
                finish()
            }
        }
    }

    /**
     * A parse failure gives an empty form list or a new blank template, and the screen then starts
     * as a new report.
     */
    private fun getExtras(args: Bundle) {
        lastFormList = try {
            gson.fromJson(args.getString("extra_forms_value"), object : TypeToken<List<Form>>() {}.type)
        } catch (e: Exception) {
            emptyList()
        }
        reportTemplate = try {
            gson.fromJson(
                args.getString("extra_report_template_value"),
                ReportTemplate::class.java
            )
        } catch (e: Exception) {
            ReportTemplate()
        }
    }

    /**
     * The picker opens on defaultTime. maxTimestamp, when given, caps the days that can be chosen.
     * The chosen day is posted to timeLiveData, which the date observers then clamp.
     */
    private fun setupPicker(
        text: EditText,
        timeLiveData: MutableLiveData<Long>,
        maxTimestamp: Long? = null,
        defaultTime: Long = Calendar.getInstance().timeInMillis,
        isEndDate: Boolean = false
    ) {
        text.setSafeOnClickListener {
            val calendar = Calendar.getInstance().apply { timeInMillis = defaultTime }
            DatePickerDialog(
                this,
                { _, year, month, dayOfMonth ->
                    calendar.set(year, month, dayOfMonth)
                    // end dates cover the chosen day up to its last second, start dates begin at midnight
                    if (isEndDate) {
                        calendar.set(Calendar.HOUR_OF_DAY, 23)
                        calendar.set(Calendar.MINUTE, 59)
                        calendar.set(Calendar.SECOND, 59)
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 0)
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                    }
                    timeLiveData.postValue(calendar.timeInMillis)
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).apply {
                maxTimestamp?.let { datePicker.maxDate = it }
                show()
            }
        }
    }

    /**
     * Fills a spinner from options and preselects a position. A null or out-of-range position
     * means index 0. When options is empty, the only label is a placeholder, the spinner is
     * disabled and setItem is not called.
     */
    private fun <T> Spinner.setList(
        options: List<T>,
        defaultItemPosition: Int? = null,
        toLabel: (T) -> String? = { it.toString() },
        setItem: (T?) -> Unit = {},
        defaultString: String? = null
    ) {
        val defaultPosition = defaultItemPosition?.let {
            // A position equal to options.size passes this check; the lookup below then throws,
            // the exception is caught, and nothing is preselected.
            if (it in 0..options.size) {
                it
            } else null
        }
        val labels = options.mapNotNull { toLabel(it) }
        val titles = labels.ifEmpty {
            listOf((defaultString ?: getString(R.string.choose_an_option)))
        }
        this.adapter = ArrayAdapter(this.context, android.R.layout.simple_spinner_dropdown_item, titles)
        val defaultIndex = defaultPosition ?: 0
        val innerChanged: T? = try {
            options[defaultIndex]
        } catch (e: Exception) {
            null
        }
        // Applying the preselected item through setItem keeps reportTemplate in step with the
        // selection before the user touches the spinner.
        if (innerChanged != null) {
            setItem(innerChanged)
            this.setSelection(defaultPosition ?: 0)
        }
        this.isEnabled = labels.isNotEmpty()
        // A position past the end of options gives setItem a null item.
        this.setItemClickListener { _, _, position, _ ->
            setItem(options.getOrNull(position))
        }
    }

    /**
     * Adapts a lambda to OnItemSelectedListener and leaves "nothing selected" unhandled.
     */
    private fun Spinner.setItemClickListener(click: (AdapterView<*>?, View?, Int, Long) -> Unit) {
        this.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                click(parent, view, position, id)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    /**
     * A non-focusable field with no input type opens no keyboard, so the only way to set a date is
     * the picker from setupPicker.
     */
    private fun setupCalendarField(field: EditText) {
        field.isFocusable = false
        field.inputType = InputType.TYPE_NULL
        val iconRes = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> R.drawable.ic_calendar
            else -> R.drawable.ic_calendar_png
        }
        field.setIcon(iconRes)
    }

    /**
     * Observers are tied to this activity's lifecycle, so they stop when it is destroyed.
     */
    private fun <A> LiveData<A>.observe(onChange: (A) -> Unit) {
        this.observe(this@NewReportActivity, Observer { onChange(it) })
    }

    private fun String.getDateFormatLike(): SimpleDateFormat {
        return SimpleDateFormat(
            DateFormat.getBestDateTimePattern(
                Locale.getDefault(),
                this
            ),
            Locale.getDefault()
        )
    }

    /**
     * Sets the title and the close-button label of the dialogs for the form and question pickers.
     */
    private fun searchableSetup() {
        spinner_form?.apply {
            setTitle(getString(R.string.report_form_hint))
            setPositiveButton(getString(R.string.close_label))
        }

        spinner_question?.apply {
            setTitle(getString(R.string.report_question_hint))
            setPositiveButton(getString(R.string.close_label))
        }
    }

    /**
     * Each edit stores the name and rechecks completeness. The counter colour turns to the error
     * colour once the length reaches the maximum from resources.
     */
    private fun setupEditTextListener() {
        val maxTitleLength: Int = resources.getInteger(R.integer.text_title_max_length)

        edit_text_report_name.onTextChanged { text ->
            reportTemplate.name = edit_text_report_name.text.toString()
            // Completeness is also re-checked when a date, form or question changes.
            send_btn.isEnabled = reportTemplate.isComplete()
            text_input_report_name.counterTextColor =
                if (text.length < maxTitleLength) {
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.text_counter_default)
                    )
                } else {
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this,
                            R.color.text_counter_error
                        )
                    )
                }
        }
    }

    /**
     * Passes the whole current text to the callback on each change, not just the changed part.
     */
    private fun EditText.onTextChanged(onChange: (String) -> Unit) {
        val editText = this
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onChange(editText.text.toString())
            }
        })
    }

    /**
     * The receiver must be an ArrayList, or the casts throw. With a saved form, that form is
     * removed and put back at index 0, while reportTemplate.form points to the placeholder until
     * the spinner selects index 0. Without one, the placeholder form (remoteId -1) goes first.
     */
    private fun List<Form>?.addDefault(default: Form? = null) {
        val mandatoryQuestion = FormQuestion(
            remoteId = -1,
            title = getString(R.string.choose_an_option)
        )
        val defaultForm = Form(
            remoteId = -1,
            title = getString(R.string.choose_an_option),
            formQuestions = listOf(mandatoryQuestion)
        )
        default?.let { item ->
            (this as ArrayList<Form>).remove(item)
            reportTemplate.form = defaultForm
        }
        (this as ArrayList<Form>).add(0, default ?: defaultForm)
    }

    /**
     * The saved question is matched by remoteId, moved to index 0, and replaced in reportTemplate
     * by the placeholder until the spinner selects it again. Without a saved question, the
     * placeholder (remoteId -1) goes first.
     */
    private fun List<FormQuestion>?.addDefault(default: FormQuestion? = null) {
        val defaultQuestion = FormQuestion(remoteId = -1, title = getString(R.string.choose_an_option))
        default?.let { item ->
            val questions = this as ArrayList<FormQuestion>
            questions.find {
                it.remoteId == item.remoteId
            }?.let {
                questions.remove(it)
            }
            reportTemplate.question = defaultQuestion
        }
        (this as ArrayList<FormQuestion>).add(0, default ?: defaultQuestion)
    }
}
