/*
 * Shows the list of forms for one schedule day by putting a FormListFragment into the form_list
 * container, with the up arrow in the toolbar. The activity creates the ScheduleViewModel and
 * hands the same instance to the fragment through its constructor. It copies the
 * "extra_schedule_date" intent extra into the fragment's arguments, where getDaySurveys reads it
 * back.
 */
package com.motorola.ptt.schedule.trade.form.view

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.schedule.viewmodel.ScheduleViewModel
import java.util.Date

@ExperimentalStdlibApi
class FormListActivity : BaseActivity() {

    companion object {
        const val TAG = "FormListActivity"
    }

    var date: Long = 0
    private lateinit var scheduleViewModel: ScheduleViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_list)

        val vActionBar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(vActionBar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setTitle(R.string.surveys_title)
        }

        // Scoped to this activity, so the fragment observes the same formsResult that its own
        // getFormsNames calls fill.
        scheduleViewModel = ViewModelProvider(this).get(ScheduleViewModel::class.java)
        val fragment = FormListFragment(scheduleViewModel)
        // With no extra, the current time in milliseconds is used, so the list falls back to
        // today's forms.
        val arg = intent.getLongExtra(
            "extra_schedule_date",
            Date().time
        )
        val args = Bundle()
        args.putLong("extra_schedule_date", arg)
        fragment.arguments = args
        // Pops any back-stack entry first so the replace below starts from the base state; the
        // replace itself is not added to the back stack.
        supportFragmentManager.popBackStackImmediate()
        // Zero animation resources show the fragment with no enter or exit transition.
        supportFragmentManager.beginTransaction().setCustomAnimations(0, 0)
            .replace(R.id.form_list, fragment).commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow acts the same as the system back button.
                onBackPressed()
                return true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }
}
