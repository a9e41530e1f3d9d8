/*
 * Shows a form's questions in a list, collects the answers into a Survey and hands a finished
 * survey to SurveyProgressActivity. The form and any draft survey arrive as JSON extras in
 * onCreate. onResume asks the view model to fill the form, and the getForm observer then keeps the
 * newer form version, picks the empty, inconsistent or normal layout, builds the filter drawer
 * once and rebuilds the adapter. saveAnswers merges stored and on-screen answers and saves them
 * through the view model. Camera, gallery, barcode, preview and progress results come back through
 * onActivityResult by ACTION_ code, and granted permissions relaunch the camera or the barcode
 * scanner.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.MainApp
import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.SurveyRxEvent
import com.motorola.ptt.dialogs.BaseDialog
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.media.image.ImageUtils
import com.motorola.ptt.permission.PermissionManager
import com.motorola.ptt.schedule.trade.form.model.Form
import com.motorola.ptt.schedule.trade.form.model.FormQuestion
import com.motorola.ptt.schedule.trade.form.model.FormQuestionType
import com.motorola.ptt.schedule.trade.form.model.FormTheme
import com.motorola.ptt.schedule.trade.form.model.SurveyAnswer
import com.motorola.ptt.schedule.trade.form.view.BarcodeItemView
import com.motorola.ptt.schedule.trade.form.view.FormQuestionAdapter
import com.motorola.ptt.schedule.trade.form.view.ImageItemView
import com.motorola.ptt.schedule.trade.form.view.SurveyProgressActivity
import com.motorola.ptt.schedule.trade.survey.model.Survey
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel
import com.motorola.ptt.util.DateUtils
import com.motorola.ptt.util.mergeWith
import com.motorola.ptt.util.setSafeOnClickListener
import com.motorola.ptt.view.profile.ImagePreviewActivity

import io.reactivex.disposables.Disposable

import java.io.File

import kotlinx.android.synthetic.main.activity_survey.*

class SurveyActivity : BaseActivity() {
    // Assigned once in onCreate before anything reads it. Every later use still goes through a
    // safe call.
    internal var surveyViewModel: SurveyViewModel? = null
    // Starts as the form parsed from the intent. The getForm observer replaces it only with a form
    // whose version is equal or higher.
    internal var currentForm: Form? = null
    // Replaced by a fresh instance on every updateAdapter call, so listeners must always reach it
    // through this field and never keep their own reference. It is null when the view model is
    // null.
    private var formsAdapter: FormQuestionAdapter? = null
    private var menu: Menu? = null
    internal var searchView: SearchView? = null
    private var filterItems: NavigationView? = null
    private var drawerLayout: DrawerLayout? = null
    private var filterDrawerManager: FilterDrawerManager? = null
    private var disposable: Disposable? = null
    // Kept from the gallery result until the preview result, so the cropped bitmap is stored
    // against the picture the user picked.
    private var uriFromGallery: Uri? = null
    // Taken from the view model when a camera or gallery result arrives. ACTION_PREVIEW_IMAGE uses
    // it later to choose the image path after the view model's current question may have moved on.
    private var currentQuestion: FormQuestion? = null
    // Assigned in onCreate before the observers that read it are registered. Reading it earlier
    // throws.
    private lateinit var colorBackground: ColorDrawable
    private lateinit var colorBackgroundEmpty: ColorDrawable
    // Used both to read the form and survey extras and to write the extras returned to callers, so
    // both sides share one JSON shape.
    internal val gson = Gson()

    companion object {
        const val TAG = "SurveyActivity"

        // Extra keys sent to ImagePreviewActivity in startPreviewPicture.
        private const val EXTRA_CURRENT_QUESTION_BITMAP = "EXTRA_CURRENT_BITMAP"
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_IMAGE_URI = "EXTRA_IMAGE_URI"
        private const val EXTRA_ORIGIN_CLASS = "EXTRA_ORIGIN_CLASS"
        private const val SOURCE_GALLERY = "GALLERY"
        private const val FORM_VERSION_MISMATCH = "formVersionMismatch"

        // onActivityResult dispatches on these codes, so each must stay distinct.
        private const val ACTION_PREVIEW_IMAGE = 1007
        private const val ACTION_PROGRESS = 1008
        const val ACTION_CAMERA = 1001
        const val ACTION_GALLERY = 1002
        private const val ACTION_SCAN_BARCODE = 1003

        private const val VIEW_SYNC_TIME_IN_MILLIS: Long = 3000

        // onRequestPermissionsResult tells the two permission flows apart by these codes.
        private const val BARCODE_REQUEST_PERMISSION = 1009
        private const val IMAGE_REQUEST_PERMISSION = 1010
    }

    // The view model is created before the extras are parsed, because a missing draft survey calls
    // loadNextSurveyId on it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)
        val toolBar: Toolbar = findViewById(R.id.tool_bar)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val viewModel = ViewModelProvider(this).get(SurveyViewModel::class.java)
        surveyViewModel = viewModel
        drawerLayout = findViewById(R.id.survey_filter)
        filterItems = findViewById(R.id.filter_items)

        colorBackgroundEmpty =
            ColorDrawable(ContextCompat.getColor(this, R.color.background_revo_light))
        colorBackground = ColorDrawable(ContextCompat.getColor(this, R.color.WHITE))

        // A missing or malformed extra makes the parse or the non-null cast throw. The form then
        // stays null, and a survey that fails to parse is treated as a new survey that needs a
        // fresh id.
        intent?.extras?.let {
            currentForm =
                try {
                    gson.fromJson(it.getString("extra_form_value"), Form::class.java) as Form
                } catch (e: Exception) {
                    OLog.e(TAG, "Could not parse current form.")
                    null
                }

            viewModel.currentSurvey =
                try {
                    gson.fromJson(it.getString("extra_survey_answers_value"), Survey::class.java) as Survey
                } catch (e: Exception) {
                    OLog.d(TAG, "No survey yet, it's a new one")
                    viewModel.loadNextSurveyId()
                    null
                }

            title = currentForm?.title
        }

        OLog.d(TAG, "Survey ID:" + viewModel.nextSurveyId)

        // An empty adapter so the list has something attached. updateAdapter replaces it once the
        // form arrives.
        formsAdapter = FormQuestionAdapter(this, viewModel)
        val layoutManager: RecyclerView.LayoutManager

        val view: RecyclerView = findViewById(R.id.recycler_view_form_question)
        view.adapter = formsAdapter
        layoutManager = LinearLayoutManager(view.context)
        // Hides the soft keyboard on touch down and up. Returning false leaves the event to the
        // RecyclerView, so scrolling and item taps still work.
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    val imm: InputMethodManager? =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(v.windowToken, 0)
                }
                else -> v.performClick()
            }
            false
        }
        view.layoutManager = layoutManager
        // Each emission is a question paired with its parent item id. The adapter shows or hides
        // that conditional question.
        viewModel.dependentQuestions.observe(
            this
        ) { showConditionalQuestion(it.first, it.second) }

        // Runs each time the view model publishes a form, and lays out the whole screen from that
        // form.
        viewModel.getForm().observe(
            this,
            Observer { viewForm ->
                currentForm?.let { current ->
                    if (current.version <= viewForm.version) {
                        currentForm = viewForm
                    }
                }

                title = currentForm?.title
                // A draft saved against another form version cannot be reused. Drafts and images
                // for this form are deleted, and a dialog that cannot be cancelled is shown.
                viewModel.currentSurvey?.apply {
                    if (isWorking && viewForm.version != formVersion) {
                        surveyViewModel?.discardDraftsByFormId(viewForm.id)
                        surveyViewModel?.deleteRelatedImages(viewForm)
                        showMismatchVersionDialog()
                    }
                }

                setSyncProblemView()

                progress_bar?.visibility = View.GONE
                // A product-themed form without theme items has nothing to group its questions by.
                // Real questions then mean the form is inconsistent, and no real questions means
                // the empty state is shown.
                if (viewForm.theme == FormTheme.PRODUCT &&
                    viewForm.themeItems.isNullOrEmpty()
                ) {
                    if (isFormNotEmpty(viewForm.formQuestions)) {
                        showInconsistentFormDialog()
                    } else {
                        recycler_view_form_question?.visibility = View.GONE
                        empty_forms.visibility = View.VISIBLE
                        text_view_empty.visibility = View.VISIBLE
                        survey_layout?.background = colorBackgroundEmpty
                    }
                } else {
                    if (isFormNotEmpty(viewForm.formQuestions)) {
                        empty_forms.visibility = View.GONE
                        text_view_empty.visibility = View.GONE
                        survey_layout?.background = colorBackground
                        // Only a form dated today can be sent. With a null date neither branch
                        // runs, and the final check below decides the menu.
                        viewForm.date?.let { date ->
                            if (DateUtils.isCurrentDay(date)) {
                                btn_send.visibility = View.VISIBLE
                                setMenuItems(true)
                            } else {
                                restrictActions()
                            }
                        }
                        // The drawer is built only once per activity. Theme items missing a name
                        // or an id are dropped, so [(A,1), (null,2)] becomes [(A,1)]. The selected
                        // themes are seeded from the drawer's initial selection.
                        if (filterDrawerManager == null && drawerLayout != null) {
                            filterDrawerManager =
                                FilterDrawerManager(
                                    drawerLayout!!,
                                    this,
                                    viewModel,
                                    currentForm?.themeItems?.mapNotNull {
                                        val name = it.name
                                        val id = it.id
                                        if (name != null && id != null) {
                                            Pair(name, id)
                                        } else {
                                            null
                                        }
                                    } ?: listOf()
                                )
                            viewModel.selectedThemes =
                                filterDrawerManager?.getFiltersSelected()?.toMutableSet()
                        }

                        updateAdapter()
                    } else {
                        survey_layout?.background = colorBackgroundEmpty
                        recycler_view_form_question?.visibility = View.GONE
                        empty_forms.visibility = View.VISIBLE
                        text_view_empty.visibility = View.VISIBLE
                        setMenuItems(true)
                    }
                }

                progress_bar.visibility = View.GONE

                // This final pass overrides the choices above. A finished survey (isWorking false)
                // or a form without real questions is restricted. A null survey counts as still
                // working, because null == false is false.
                val hasQuestions = isFormNotEmpty(viewForm.formQuestions)
                if (viewModel.currentSurvey?.isWorking == false || !hasQuestions) {
                    restrictActions()
                } else {
                    setMenuItems(true)
                }
            }
        )
        disposable =
            RxBus.listen(SurveyRxEvent.EventSaveSurvey::class.java)
                .subscribe(SaveSurveyConsumer(this, viewModel))

        // The draft is saved first, so answers persist even when a check fails. The checks run in
        // order: out of range, incomplete, IMEI, empty. Only the first one that fails shows its
        // dialog and hides the sync banner. The IMEI check runs before the when block, so it is
        // evaluated even when an earlier case matches.
        btn_send.setSafeOnClickListener {
            saveAnswers(true)
            viewModel.triedToSend = true
            val isImeiValid = viewModel.isImeiValid()

            when {
                viewModel.isSomeAnswerOutOfRange() -> {
                    OLog.d(TAG, "At least one anwer is out of range")
                    AnalyticsWrapper.logSendSurveyLocal(
                        AnalyticsWrapper.SurveySendCase.ANSWER_OUT_OF_RANGE
                    )
                    sync_problem.visibility = View.GONE
                    showOutRangeDialog()
                }
                !viewModel.isSurveyComplete() -> {
                    OLog.d(TAG, "Survey is not complete")
                    AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.INCOMPLETE)
                    sync_problem.visibility = View.GONE
                    showIncompleteDialog()
                }
                !isImeiValid -> {
                    OLog.d(TAG, "There is an IMEI that is not valid")
                    AnalyticsWrapper.logSendSurveyLocal(
                        AnalyticsWrapper.SurveySendCase.INVALID_IMEI
                    )
                    sync_problem.visibility = View.GONE
                    showIncorrectIMEIDialog()
                }
                viewModel.isSurveyEmpty() -> {
                    OLog.d(TAG, "Survey is empty")
                    AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.EMPTY)
                    sync_problem.visibility = View.GONE
                    showSurveyEmptyDialog()
                }
                else -> {
                    OLog.d(TAG, "Survey ok, trying to send ...")
                    AnalyticsWrapper.logSendSurveyLocal(AnalyticsWrapper.SurveySendCase.OK)
                    // Saves the finished survey. saveAnswers has just set currentSurvey, so the id
                    // read below is the id that was saved, whether it came from the draft or from
                    // nextSurveyId.
                    saveAnswers(false)
                    val survey =
                        Survey(
                            viewModel.currentSurvey?.id,
                            currentForm?.id,
                            currentForm?.remoteId,
                            isWorking = false,
                            timestamp = System.currentTimeMillis(),
                            formVersion = currentForm?.version ?: 0,
                            answers = getAllAnswers()
                        )
                    // SurveyProgressActivity receives the finished survey as JSON. Its result
                    // comes back as ACTION_PROGRESS.
                    val intent = Intent(this, SurveyProgressActivity::class.java)
                    intent.putExtra("extra_survey_answers_value", gson.toJson(survey))
                    viewModel.nextSurveyId = survey.id
                    startActivityForResult(intent, ACTION_PROGRESS)
                }
            }
        }
    }

    // Ends the RxBus subscription so its consumer no longer acts on this activity.
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    // Builds a new adapter from currentForm's questions each time, so item views reflect the
    // latest view model state. It then restores the scroll position, applies the theme filter or
    // resets it, and sets the empty-search and send button visibility.
    fun updateAdapter() {
        formsAdapter =
            surveyViewModel?.let {
                val model = FormQuestionAdapter(this, it)
                currentForm?.formQuestions?.let { questions -> model.setItems(questions) }
                model
            }

        findViewById<RecyclerView?>(R.id.recycler_view_form_question)?.run {
            // Position 0 is the default and needs no scroll. A stored position of 5 scrolls to
            // item 5.
            if ((surveyViewModel?.currentQuestionPosition ?: 0) != 0) {
                scrollToPosition(surveyViewModel?.currentQuestionPosition ?: run { 0 })
            }
            this.visibility = View.VISIBLE
            adapter = formsAdapter
        }

        // Without an active filter, the drawer is reset and selectedThemes is re-seeded before
        // filter() runs, so stale selections do not hide questions.
        val isFiltered = surveyViewModel?.isFiltering ?: false

        formsAdapter?.run {
            if (isFiltered) {
                filterByThemes()
            } else {
                filterDrawerManager?.reset()
                surveyViewModel?.selectedThemes = filterDrawerManager?.getFiltersSelected()?.toMutableSet()
                filter()
            }
        }
            ?: run {
                OLog.e(TAG, "Form adapter not set!")
            }

        empty_forms.visibility = View.GONE
        text_view_empty.visibility = View.GONE

        survey_layout?.background = colorBackground

        // The item count after filtering decides the empty-search message. A null adapter compares
        // unequal to 0, so the send button stays visible.
        if (formsAdapter?.itemCount == 0) {
            group_empty_search.visibility = View.VISIBLE
            btn_send.visibility = View.GONE
        } else {
            group_empty_search.visibility = View.GONE
            btn_send.visibility = View.VISIBLE
        }

        // A finished survey cannot be sent again, whatever the filter result.
        surveyViewModel?.currentSurvey?.let {
            if (!it.isWorking) {
                btn_send.visibility = View.GONE
            }
        }
    }

    // Only a pending survey shows the sync banner. The Boolean overload below sets the banner's
    // colours and text.
    private fun setSyncProblemView() {
        if (surveyViewModel?.currentSurvey?.isPending == true) {
            sync_problem?.visibility = View.VISIBLE
        } else {
            sync_problem?.visibility = View.GONE
        }
    }

    // True when at least one question is neither HEADER nor FOOTER. For example, [HEADER, FOOTER]
    // gives false and [HEADER, TEXT] gives true.
    private fun isFormNotEmpty(formQuestions: List<FormQuestion>): Boolean {
        return if (formQuestions.isNullOrEmpty()) {
            false
        } else {
            formQuestions.any { it.type != FormQuestionType.HEADER && it.type != FormQuestionType.FOOTER }
        }
    }

    // Shows the list and the spinner, then asks the view model to fill the current form. The
    // getForm observer hides the spinner again.
    override fun onResume() {
        findViewById<RecyclerView>(R.id.recycler_view_form_question).visibility = View.VISIBLE
        progress_bar?.visibility = View.VISIBLE

        currentForm?.let {
            surveyViewModel?.fillForm(it)
        }

        setSyncProblemView()
        super.onResume()
    }

    // Only RESULT_OK is handled. Cancelled camera, gallery, barcode, preview or progress flows
    // leave the state unchanged.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // The camera writes to the view model's temp path. An empty path or a missing file
                // skips storing. The temp file is deleted in both cases, and the scroll position
                // is reset before the list is rebuilt.
                ACTION_CAMERA -> {
                    currentQuestion = surveyViewModel?.currentQuestion
                    val tmpPath = surveyViewModel?.currentTempPath ?: ""
                    val file = File(tmpPath)
                    if (file.exists()) {
                        val uri = ImageUtils.getUriFromFile(this, file)
                        ImageUtils.storeImage(
                            uri,
                            getBitmap(uri),
                            surveyViewModel?.imageTmpPath(surveyViewModel?.currentQuestion)
                        )
                    }

                    file.delete()
                    surveyViewModel?.currentQuestionPosition = 0
                    updateAdapter()
                }
                // With cropping enabled, the picture goes through ImagePreviewActivity and is
                // stored on ACTION_PREVIEW_IMAGE. Otherwise it is decoded and stored at once.
                ACTION_GALLERY -> {
                    currentQuestion = surveyViewModel?.currentQuestion
                    data?.data?.let { uri ->
                        uriFromGallery = uri
                        val isCropImage = MainApp.enableCropImage()
                        if (isCropImage) {
                            startPreviewPicture(uri)
                        } else {
                            ImageUtils.storeImage(
                                uri,
                                getBitmap(uri),
                                surveyViewModel?.imageTmpPath(surveyViewModel?.currentQuestion)
                            )
                            updateAdapter()
                        }
                    }
                }
                // Answers are keyed by (question id, theme id). A missing question id becomes 0
                // and a non-numeric theme id becomes null. updateAdapter then rebuilds the list,
                // whether or not the adapter was set.
                ACTION_SCAN_BARCODE -> {
                    data?.extras?.let { extras ->
                        val barcodeValue = extras.getString("extra_barcode")
                        val barcodeQuestionId = extras.getLong("extra_question_id", 0)
                        val barcodeQuestionThemeId =
                            extras.getString("extra_question_theme_id")?.toLongOrNull()
                        OLog.d(TAG, barcodeValue.toString())
                        surveyViewModel
                            ?.barcodeAnswers
                            ?.put(Pair(barcodeQuestionId, barcodeQuestionThemeId), barcodeValue)
                        formsAdapter?.notifyDataSetChanged()
                            ?: run {
                                OLog.e(TAG, "Form adapter not set!")
                            }
                    }
                    updateAdapter()
                }
                // The target path is worked out before the old temp pictures for the question are
                // deleted. The cropped bitmap is then stored under the gallery uri kept earlier.
                ACTION_PREVIEW_IMAGE -> {
                    data?.getParcelableExtra<Bitmap>(EXTRA_CURRENT_QUESTION_BITMAP)?.let {
                        val imagePath = surveyViewModel?.imageTmpPath(currentQuestion)
                        surveyViewModel?.deleteTmpPictures(currentQuestion)
                        ImageUtils.storeImage(
                            uriFromGallery,
                            it,
                            imagePath
                        )
                    }

                    updateAdapter()
                }
                // Returns the send result and the form with its questions emptied to the caller.
                // This also empties currentForm's own list, since that list is replaced in place
                // before serialising.
                ACTION_PROGRESS -> {
                    OLog.d(TAG, "Survey sent!")
                    val intent = Intent()
                    intent.putExtra(
                        "extra_survey_result",
                        data?.extras?.getString("extra_survey_result")
                    )
                    currentForm?.formQuestions = listOf()
                    intent.putExtra("extra_form_value", gson.toJson(currentForm ?: Form()))
                    setResult(Activity.RESULT_OK, intent)
                    surveyViewModel?.currentQuestionPosition = 0
                    finish()
                }
            }
        }
    }

    // Decodes with ImageDecoder on API 28 and later, and with the deprecated MediaStore call on
    // older versions. Either call throws when the uri cannot be read.
    private fun getBitmap(uri: Uri): Bitmap {
        val bitmap: Bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(contentResolver, uri)
                ImageDecoder.decodeBitmap(source)
            } else {
                @Suppress("DEPRECATION")
                MediaStore.Images.Media.getBitmap(contentResolver, uri)
            }
        return bitmap
    }

    // A granted request restarts the flow that asked for it. Otherwise a warning is shown for a
    // permission marked never-ask-again, with camera checked before storage.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // All requested permissions must be granted for either flow to continue.
        val isGranted = grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }
        val neverAskAgain = permissions.filter {
            PermissionManager.isNeverAskAgainChecked(this, it)
        }.toSet()

        when {
            requestCode == IMAGE_REQUEST_PERMISSION && isGranted -> {
                OLog.d(
                    TAG,
                    "Storage and Camera permission have now been granted."
                )
                surveyViewModel?.let { ImageItemView(this,it).startCameraForResult() }
            }
            requestCode == BARCODE_REQUEST_PERMISSION && isGranted -> {
                OLog.d(
                    TAG,
                    "Storage and Camera permission have now been granted."
                )

                // The theme id is passed as a string, or null when the question has no theme. The
                // barcode result reads it back with toLongOrNull.
                surveyViewModel?.currentQuestion?.let { question ->
                    val questionThemeId = question.theme?.let { theme -> theme.id.toString() }
                    surveyViewModel?.let { BarcodeItemView(this,it).startBarcodeActivity(question.id, questionThemeId) }
                }
            }
            neverAskAgain.contains(Manifest.permission.CAMERA) -> {
                PermissionManager.showCameraWarning(this)
            }
            neverAskAgain.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                PermissionManager.showStorageWarning(this)
            }
            else -> {}
        }
    }

    // Returning true marks the home, discard, save and filter items as handled here. Any other
    // item goes to the superclass.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.menu_discard_answers -> {
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.DISCARD)
                showDiscardDialog()
            }
            R.id.menu_save_survey -> {
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.SAVE)
                // Nothing is saved without a form. saveAnswers(true) then replaces currentSurvey
                // with a new working draft.
                if (currentForm != null) {
                    surveyViewModel?.currentSurvey?.isWorking = true
                    saveAnswers(true)
                }
            }
            // Opening the filter resets the scroll, marks filtering, clears and collapses the
            // search and saves answers first, so the adapter rebuilt later starts from stored
            // answers.
            R.id.menu_survey_filter -> {
                surveyViewModel?.apply {
                    currentQuestionPosition = 0
                }
                hideSoftKeyboard()
                AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.FILTER)
                surveyViewModel?.isFiltering = true
                searchView?.setQuery("", true)
                menu?.findItem(R.id.search)?.collapseActionView()
                saveAnswers(true)
                filterDrawerManager?.drawer?.openDrawer(Gravity.END, true)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    // The menu is stored so setMenuItems can toggle it later. It starts hidden until the form
    // observer shows it.
    override fun onCreateOptionsMenu(createdMenu: Menu): Boolean {
        super.onCreateOptionsMenu(createdMenu)
        menuInflater.inflate(R.menu.survey_options, createdMenu)
        this.menu = createdMenu

        setMenuItems(false)

        this.menu?.findItem(R.id.search)?.setOnActionExpandListener(SearchMenuActionListener(this, createdMenu))
        return true
    }

    // With saved answers, the form is returned without its questions and the activity closes.
    // Otherwise a dialog offers to save or to discard the pictures before leaving.
    override fun onBackPressed() {
        if (hasSavedAnswers()) {
            val intent = Intent()
            currentForm?.let { form ->
                intent.putExtra("extra_form_value", gson.toJson(form.copy(formQuestions = listOf())))
            }

            setResult(Activity.RESULT_OK, intent)
            super.onBackPressed()
        } else {
            val dialog =
                BaseDialog(this).apply {
                    setTitle(R.string.no_save_dialog_title)
                    setDescription(R.string.no_save_dialog_description)
                    setPositiveButton(
                        R.string.save_label,
                        SaveAndExitClickListener(this, this@SurveyActivity)
                    )
                    setNegativeButton(
                        R.string.discard_label,
                        DeletePicturesAndExitClickListener(this, this@SurveyActivity)
                    )
                }
            dialog.showDialog()
        }
    }

    // Success shows the saved icon and text in the success colour on white. Failure shows the
    // sync-problem icon and the not-saved text on the error colour.
    internal fun setSyncProblemView(success: Boolean) {
        if (success) {
            sync_problem?.setBackgroundColor(ContextCompat.getColor(this, R.color.WHITE))
            imageView_sync?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_menu_save
                )
            )
            imageView_sync?.setColorFilter(ContextCompat.getColor(this, R.color.sucess))
            textView_sync?.setTextColor(ContextCompat.getColor(this, R.color.sucess))
            textView_sync?.text = getString(R.string.saved_label)
        } else {
            sync_problem?.setBackgroundColor(ContextCompat.getColor(this, R.color.error))
            imageView_sync?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_sync_problem_black_24dp
                )
            )
            imageView_sync?.setColorFilter(ContextCompat.getColor(this, R.color.WHITE))
            textView_sync?.text = getString(R.string.not_saved_label)
        }
    }

    // isWorking true saves a draft and shows the saving banner. false is used on send, and the
    // banner is left unchanged. The id is the current survey's id, or nextSurveyId for a new
    // survey. Without an adapter nothing is saved.
    fun saveAnswers(isWorking: Boolean = true) {
        if (isWorking) {
            sync_problem.visibility = View.VISIBLE
            sync_problem?.setBackgroundColor(ContextCompat.getColor(this, R.color.WHITE))
            imageView_sync?.setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_saving
                )
            )
            imageView_sync?.setColorFilter(ContextCompat.getColor(this, R.color.BLACK))
            textView_sync?.setTextColor(ContextCompat.getColor(this, R.color.BLACK))
            textView_sync?.text = getString(R.string.saving_label)
        }

        formsAdapter?.let {
            val currentId =
                surveyViewModel?.currentSurvey?.id
                    ?: run {
                        surveyViewModel?.nextSurveyId
                    }
            val survey =
                Survey(
                    id = currentId,
                    formId = currentForm?.id,
                    formRemoteId = currentForm?.remoteId,
                    isWorking = isWorking,
                    timestamp = System.currentTimeMillis(),
                    formVersion = currentForm?.version ?: 0,
                    answers = getAllAnswers()
                )
            // currentSurvey is updated before saving, so getAllAnswers and the send path read
            // these answers next.
            surveyViewModel?.currentSurvey = survey
            surveyViewModel?.saveSurvey(survey)
        }
            ?: run {
                OLog.e(TAG, "Form adapter not set.")
            }
    }

    // Sends the picked image to ImagePreviewActivity for cropping. The result returns as
    // ACTION_PREVIEW_IMAGE.
    private fun startPreviewPicture(imageUri: Uri) {
        Intent().apply {
            setClass(this@SurveyActivity, ImagePreviewActivity::class.java)
            putExtra(EXTRA_ORIGIN_CLASS, ImagePreviewActivity.OriginClass.FormQuestions.name)
            putExtra(EXTRA_IMAGE_URI, imageUri.toString())
            putExtra(EXTRA_IMAGE_SOURCE, SOURCE_GALLERY)
        }.also { intent -> startActivityForResult(intent, ACTION_PREVIEW_IMAGE) }
    }

    // The view model compares the adapter's answers with what is stored. A missing adapter or view
    // model counts as saved, so back closes without the dialog.
    private fun hasSavedAnswers(): Boolean =
        formsAdapter?.let { adapter ->
            surveyViewModel?.checkSavedAnswers(adapter.getAnswers())
        } ?: run { true }

    // Dismissing the dialog rebuilds the list, so answers that failed the check are shown again.
    private fun showIncompleteDialog() =
        BaseDialog(this).run {
            setTitle(R.string.incomplete_survey_label)
            setDescription(R.string.incomplete_survey_description)
            setOnDismissListener {
                updateAdapter()
            }
            setPositiveButton(R.string.ok_label)
            showDialog()
            this
        }

    private fun showIncorrectIMEIDialog() =
        BaseDialog(this).run {
            setTitle(R.string.survey_error_imei_size_label)
            setDescription(R.string.survey_error_imei_size_description)
            setOnDismissListener {
                updateAdapter()
            }
            setPositiveButton(R.string.ok_label)
            showDialog()
            this
        }

    // The out-of-range dialog also saves on dismiss before rebuilding.
    private fun showOutRangeDialog() =
        BaseDialog(this).run {
            setTitle(R.string.dialog_invalid_answers_title)
            setDescription(R.string.dialog_invalid_answers_description)
            setOnDismissListener {
                saveAnswers(true)
                updateAdapter()
            }
            setPositiveButton(R.string.ok_label)
            showDialog()
            this
        }

    private fun showSurveyEmptyDialog() =
        BaseDialog(this).run {
            setTitle(R.string.empty_survey_label)
            setDescription(R.string.empty_survey_description)
            setOnDismissListener {
                updateAdapter()
            }
            setPositiveButton(R.string.ok_label)
            showDialog()
            this
        }

    // Hides the send button and the menu, and tells the view model to restrict the form.
    private fun restrictActions() {
        setMenuItems(false)
        btn_send.visibility = View.GONE
        surveyViewModel?.restrictForm()
    }

    private fun showConditionalQuestion(formQuestion: FormQuestion, parentItemId: Long?) {
        formsAdapter?.run {
            updateConditionalQuestionsChanged(formQuestion, parentItemId)
        }
            ?: run {
                OLog.e(TAG, "Form adapter not set!")
        }

    }

    // Search and filter need a form whose theme is not OTHER or UNDEFINED, plus their feature
    // flag. A null theme counts as themed. Discard and save follow isVisible alone.
    private fun setMenuItems(isVisible: Boolean) {
        val isMenuVisible =
            currentForm?.theme !in setOf(FormTheme.OTHER, FormTheme.UNDEFINED) && isVisible

        menu?.run {
            findItem(R.id.search)?.isVisible =
                isMenuVisible && MainApp.enableSearch()
            findItem(R.id.menu_survey_filter)?.isVisible =
                isMenuVisible && MainApp.enableFilter()
            findItem(R.id.menu_discard_answers)?.isVisible = isVisible
            findItem(R.id.menu_save_survey)?.isVisible = isVisible
        }
    }

    // Cannot be cancelled, so the only way out is the button's listener.
    private fun showInconsistentFormDialog(): BaseDialog =
        BaseDialog(this).run {
            setTitle(R.string.form_inconsistent_error_title)
            setDescription(R.string.form_inconsistent_error_description)
            setPositiveButton(R.string.ok_label, InconsistentFormClickListener(this, this@SurveyActivity))
            setCancelable(false)
            showDialog()
            this
        }

    private fun showDiscardDialog() =
        BaseDialog(this).run {
            setDescription(R.string.erase_dialog_description)
            setPositiveButton(R.string.discard_label, DiscardClickListener(this, this@SurveyActivity))
            setNegativeButton(R.string.cancel_label, DismissDialogClickListener(this))
            showDialog()
            this
        }

    // Cannot be cancelled. It appears after the old drafts and images have already been deleted.
    private fun showMismatchVersionDialog() {
        BaseDialog(this).run {
            setTitle(R.string.form_new_version_title)
            setDescription(R.string.form_new_version_description)
            setPositiveButton(R.string.ok_label, MismatchVersionClickListener(this, this@SurveyActivity))
            setCancelable(false)
            showDialog()
        }
    }

    // Forwards a theme toggle to the current adapter. Only an error is logged when no adapter
    // exists.
    fun toggleTheme(themeId: Long) {
        formsAdapter?.run {
            updateTheme(themeId)
        }
            ?: run {
                OLog.e(TAG, "Form adapter not set!")
            }
    }

    // Stored answers come first and the adapter's answers second. The lambda passed to mergeWith
    // builds an answer holding only the question id (0 when absent) and the theme id of the
    // element it receives.
    private fun getAllAnswers(): List<SurveyAnswer> {
        val currentSurveyAnswers = surveyViewModel?.currentSurvey?.answers
            ?: run { listOf() }

        val formAdapterAnswers = formsAdapter?.getAnswers() ?: listOf()

        return currentSurveyAnswers
            .mergeWith(formAdapterAnswers) {
                SurveyAnswer(
                    questionId = it?.questionId ?: 0,
                    themeId = it?.themeId,
                )
            }
    }

    // Passing a null token when nothing has focus hides nothing. The hard cast throws if the
    // service is not an InputMethodManager.
    fun hideSoftKeyboard() {
        val imm =
            getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    }

}
