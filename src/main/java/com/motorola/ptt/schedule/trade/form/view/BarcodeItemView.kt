/*
 * Survey row for barcode and IMEI answers: it inflates the text question layout, and bind sets up
 * the answer field by question type, checks camera permission on scan clicks and launches
 * ScanBarcodeActivity for a result. A scanned value waiting in surveyViewModel.barcodeAnswers
 * under the (question id, theme id) key is written into the field and removed. Otherwise
 * bindAnswers fills the field. The view model also provides the restriction flag that disables
 * input, and the set of wrong-IMEI keys that, together with isIncomplete, decides the field's
 * error.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.setOnAllClickListener
import com.motorola.ptt.util.onTextChanged
import com.motorola.ptt.util.toVisibility
import java.util.Calendar

class BarcodeItemView(context: Context, surveyViewModel: SurveyViewModel) :
    QuestionItemView(context, surveyViewModel) {

    /**
     * Returns null when the layout has no answer field.
     */
    override fun getStringAnswer(): String? =
            findViewById<TextInputEditText>(R.id.edit_text_answer)?.text?.toString()

    override fun setAnswer(answer: String) {
        findViewById<TextInputEditText>(R.id.edit_text_answer)?.setText(answer)
    }

    /**
     * Inflating with this as root attaches the layout and returns this view, so the apply block
     * gives the row itself full-width, wrap-height RecyclerView params.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_question_text, this).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    override fun bind(questions: List<FormQuestion>, position: Int) {
        super.bind(questions, position)

        val localTime = Calendar.getInstance()
        OLog.d(TAG, "Current timestamp is ${localTime.timeInMillis}")

        // The permission check runs at click time, not at bind time, so a grant given later takes
        // effect on the next click.
        val onClickListener = View.OnClickListener {
            val permissions = listOf(Manifest.permission.CAMERA).filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            // The question and position go onto the view model in both branches, before either the
            // permission request or the scan starts.
            surveyViewModel.currentQuestion = currentQuestion
            surveyViewModel.currentQuestionPosition = position
            if (permissions.isEmpty()) {
                // This is read back from the view model, and a null question means no scan is
                // launched.
                val currentQuestion = surveyViewModel.currentQuestion
                currentQuestion?.let {
                    startBarcodeActivity(
                        it.id,
                        it.theme?.let { theme -> theme.id.toString() }
                    )
                }
            } else {
                // The context must be an Activity, or this cast throws. The permission result
                // arrives under request code 1009.
                ActivityCompat.requestPermissions(
                    context as Activity,
                    permissions.toTypedArray(),
                    BARCODE_REQUEST_PERMISSION
                )
            }
        }

        findViewById<Group>(R.id.barcode)?.apply {
            visibility = MainApp.showScanButton().toVisibility()
            setOnAllClickListener(onClickListener)
        }

        // IMEI questions get a 15-character counter, numeric input and a length filter that caps
        // typing at 15.
        when (questions[position].type) {
            FormQuestionType.IMEI -> {

                findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
                    counterMaxLength = MAX_LENGTH
                }

                findViewById<TextInputLayout>(R.id.input_layout_answer)?.apply {
                    isCounterEnabled = true
                }

                findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                }

                findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_LENGTH))
                }

                // Counter turns to the error color while a required or started IMEI is too short
                findViewById<TextInputEditText>(R.id.edit_text_answer).onTextChanged { answer ->
                    findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
                        setCounterTextColor(
                            if (!questions[position].isRequired && answer.isEmpty()) {
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.text_counter_default
                                    )
                                )
                            } else if (answer.length < MAX_LENGTH) {
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        context,
                                        R.color.text_counter_error
                                    )
                                )
                            } else ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    context,
                                    R.color.text_counter_default
                                )
                            )
                        )
                    }
                }
            }
            else -> {
                // Other types turn the counter off and clear the filters, undoing IMEI limits left
                // from an earlier bind of this view.
                findViewById<TextInputLayout>(R.id.input_layout_answer)?.isCounterEnabled = false
                findViewById<TextInputEditText>(R.id.edit_text_answer)?.filters = arrayOf<InputFilter>()
            }
        }

        // Input type is set again for every type, numeric for IMEI and plain text otherwise.
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            inputType = when (questions[position].type) {
                FormQuestionType.IMEI -> InputType.TYPE_CLASS_NUMBER
                else -> InputType.TYPE_CLASS_TEXT
            }
            hint = context.getString(R.string.hint_answer)
        }

        // When the view model is restricted, the field, its layout, the scan button and the button
        // text are all disabled.
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<TextInputEditText>(R.id.edit_text_answer).apply {
            isEnabled = !surveyViewModel.isRestricted
        }
        findViewById<Button>(R.id.btn_scan).apply {
            isEnabled = !surveyViewModel.isRestricted
            isClickable = !surveyViewModel.isRestricted
        }
        findViewById<TextView>(R.id.btn_text).apply {
            isEnabled = !surveyViewModel.isRestricted
            isClickable = !surveyViewModel.isRestricted
        }

        // The key pairs the question id with its theme id, which is null when the question has no
        // theme.
        var scannedBarcode =
            surveyViewModel.barcodeAnswers[Pair(
                questions[position].id,
                questions[position].theme?.id
            )]

        // A scanned value is used once: removing it makes later binds fall back to bindAnswers.
        // Here bindAnswers runs only if remove finds no entry.
        if (scannedBarcode != null) {
            setAnswer(scannedBarcode)
            if (surveyViewModel.barcodeAnswers.remove(
                    Pair(
                        questions[position].id,
                        questions[position].theme?.id
                    )
                ) == null
            ) {
                bindAnswers()
            }
        } else {
            bindAnswers()
        }

        // The mandatory-answer error takes priority over the IMEI size error, and with neither,
        // both text and icon are cleared.
        findViewById<TextInputLayout>(R.id.input_layout_answer).apply {
            if (isIncomplete()) {
                error = context.getString(R.string.error_question_mandatory)
                errorIconDrawable =
                    ContextCompat.getDrawable(this.context, R.drawable.ic_alert_small)
            } else if (isImeiIncorrect()) {
                error = context.getString(R.string.survey_error_imei_size_description)
                errorIconDrawable =
                    ContextCompat.getDrawable(this.context, R.drawable.ic_alert_small)
            } else {
                error = null
                errorIconDrawable = null
            }
        }

    }

    /**
     * True only when there is a current question and its (id, theme id) key is in
     * incorrectImeiQuestions. A null set or null question gives false.
     */
    private fun isImeiIncorrect(): Boolean =
        currentQuestion?.let {
            surveyViewModel.incorrectImeiQuestions?.contains(
                Pair(
                    it.id,
                    it.theme?.id
                )
            )
        } == true


    /**
     * The current field text, the question id and the theme id as a string go to the scanner. Its
     * result comes back to the hosting Activity under request code 1003.
     */
    fun startBarcodeActivity(questionId: Long?, themeId: String?) {
        val activity = Intent(context, ScanBarcodeActivity::class.java)
        activity.putExtra("extra_barcode", findViewById<TextInputEditText>(R.id.edit_text_answer)?.text.toString())
        activity.putExtra("extra_question_id", questionId)
        activity.putExtra("extra_question_theme_id", themeId)
        (context as Activity).startActivityForResult(activity, ACTION_SCAN_BARCODE)
    }

    /**
     * Request codes that tell the permission and scan results apart in the hosting Activity.
     * MAX_LENGTH is the 15-digit IMEI length used by the counter, filter and color rule.
     */
    companion object {
        private const val BARCODE_REQUEST_PERMISSION = 1009
        private const val ACTION_SCAN_BARCODE = 1003
        const val TAG = "BarcodeItemView"
        const val MAX_LENGTH = 15
    }
}
