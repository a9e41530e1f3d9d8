/*
 * Runs a side filter drawer whose menu holds one mark-or-clear-all item followed by one checkbox
 * item per option. The selection is kept in a map from item title to item id. Taps on menu items,
 * checkbox changes and the bulk toggle all update that map and then call publish. publish
 * refreshes the bulk item's title, hands the selected titles to the view model and asks a
 * SurveyActivity host to update its adapter. Opening and closing the drawer compare checked counts
 * for analytics.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.app.Activity
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.motorola.mototalk.R
import com.motorola.ptt.analytics.AnalyticsWrapper
import com.motorola.ptt.analytics.AnalyticsWrapper.SurveyFilterAction
import com.motorola.ptt.schedule.trade.survey.viewmodel.SurveyViewModel

class FilterDrawerManager (val drawer: DrawerLayout,
                           val activity: Activity,
                           val viewModel: SurveyViewModel,
                           val options: List<Pair<String, Long>>) :
    NavigationView.OnNavigationItemSelectedListener {

    private val navView: NavigationView = activity.findViewById<View>(R.id.filter_items) as NavigationView
    /**
     * Keyed by menu title, so two options with the same label share one entry; the key set is what
     * publish passes to the view model.
     */
    private val filtersSelected = mutableMapOf<String, Int>()
    /**
     * Checked count captured when the drawer opens, compared against the count when it closes.
     */
    private var initialNumberOfSelected = 0

    enum class FilterDrawerAction(val id: Int) {
        MARK_OR_CLEAR_ALL(1),
        FILTERS(2),
    }

    init {
        // Runs before any listener is attached, so the map starts out holding every option.
        reset()

        // Swiping cannot open the drawer; only the programmatic openDrawer call in open() does.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        navView.setNavigationItemSelectedListener(this)
        drawer.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, offset: Float) {}
            override fun onDrawerOpened(drawerView: View) {
                initialNumberOfSelected = countSelectedItems()
            }

            override fun onDrawerClosed(drawerView: View) {
                val numberOfItemsUnselected = countSelectedItems()

                // Example: three checked on open and three on close logs NO_ACTION; one checked on
                // close logs SHOW_ONLY_ONE even if one was checked on open, because the first
                // branch wins; any other count logs nothing.
                when {
                    numberOfItemsUnselected == 1 -> AnalyticsWrapper.logSurveyFilterAction(
                        SurveyFilterAction.SHOW_ONLY_ONE
                    )
                    numberOfItemsUnselected == initialNumberOfSelected -> AnalyticsWrapper.logSurveyFilterAction(
                        SurveyFilterAction.NO_ACTION
                    )
                }
            }

            override fun onDrawerStateChanged(newState: Int) {}
        })
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.groupId == FilterDrawerAction.FILTERS.id) {
            // The cast holds only for items built by reset with the checkbox layout.
            val checkBox = (item.actionView as CheckBox)
            if (checkBox.isChecked) {
                filtersSelected[item.title.toString()] = item.itemId
            } else {
                filtersSelected.remove(item.title.toString())
            }
            // Toggling fires the checkbox listener set in reset, which rewrites this entry from
            // the new checked state and calls publish, so the map ends up matching the checkbox.
            checkBox.isChecked = !checkBox.isChecked
        } else if (item.groupId == FilterDrawerAction.MARK_OR_CLEAR_ALL.id) {
            filtersSelected.clear()
            // The item's current title doubles as the mode flag for the next tap.
            val markAll = item.title == activity.resources.getString(com.motorola.ptt.R.string.filter_mark_all)
            if (markAll) {
                AnalyticsWrapper.logSurveyFilterAction(SurveyFilterAction.MARK_ALL)
                item.title = activity.resources.getString(com.motorola.ptt.R.string.filter_clear_all)
                val menu = navView.menu
                for (i in 0 until menu.size()) {
                    val menuItem = menu.getItem(i)
                    if (menuItem.groupId == FilterDrawerAction.FILTERS.id) {
                        val checkBox = (menuItem.actionView as CheckBox)
                        filtersSelected[menuItem.title.toString()] = menuItem.itemId
                        // Each box that actually changes also fires its own listener, so publish
                        // may run once per box before the final call below.
                        checkBox.isChecked = true
                    }
                }
            } else {
                AnalyticsWrapper.logSurveyFilterAction(SurveyFilterAction.REMOVE_ALL)
                item.title = activity.resources.getString(com.motorola.ptt.R.string.filter_mark_all)
                val menu = navView.menu
                for (i in 0 until menu.size()) {
                    val menuItem = menu.getItem(i)
                    if (menuItem.groupId == FilterDrawerAction.FILTERS.id) {
                        val checkBox = (menuItem.actionView as CheckBox)
                        filtersSelected.remove(menuItem.title.toString())
                        checkBox.isChecked = false
                    }
                }
            }
        }

        publish()
        return true
    }

    // function to count MenuItems in 'navView' that have groupId == 2 and 'isChecked' value == true
    private fun countSelectedItems(): Int {
        var selectedCount = 0
        val menu = navView.menu
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            if (menuItem.groupId == 2) { // group category filters
                val actionView = menuItem.actionView as CheckBox
                if (actionView.isChecked) {
                    selectedCount++
                }
            }
        }
        return selectedCount
    }

    fun open() {
        drawer.openDrawer(Gravity.END, true)
    }

    private fun publish() {
        // Item 0 is the bulk item. Example: an empty map shows the mark-all text, so the next tap
        // selects everything; otherwise the item shows clear all.
        navView.menu.findItem(0).title = if (filtersSelected.isEmpty()) {
            activity.resources.getString(com.motorola.ptt.R.string.filter_mark_all)
        } else {
            activity.resources.getString(com.motorola.ptt.R.string.filter_clear_all)
        }
        // A new set is built, so later map edits don't alter the view model's value.
        viewModel.selectedThemes = filtersSelected.keys.toMutableSet()
        (activity as? SurveyActivity)?.updateAdapter()
    }

    fun getFiltersSelected(): Set<String> {
        // Returns a read-only copy of the selected titles.
        return filtersSelected.keys.toSet()
    }

    fun reset() {
        filtersSelected.clear()
        navView.menu.clear()
        // Starts as clear all because the loop below puts every option into the map.
        navView.menu.add(FilterDrawerAction.MARK_OR_CLEAR_ALL.id, ID_MARK_OR_CLEAR, 1, activity.resources.getString(com.motorola.ptt.R.string.filter_clear_all))
        options.forEach { (label, id) ->
            navView.menu.add(FilterDrawerAction.FILTERS.id, id.toInt(), 1, label)
            val menuItem: MenuItem = navView.menu.findItem(id.toInt())
            menuItem.setActionView(com.motorola.ptt.R.layout.widget_check)
            val actionView = menuItem.actionView as CheckBox
            actionView.id = id.toInt()
            actionView.setOnCheckedChangeListener { _, isChecked ->
                val item = navView.menu.findItem(id.toInt())
                if (isChecked) {
                    filtersSelected[item.title.toString()] = item.itemId
                } else {
                    filtersSelected.remove(item.title.toString())
                }
                publish()
            }
            // Marks the option selected in the map whatever checked state the checkbox layout
            // gives it.
            filtersSelected[label] = id.toInt()
        }
        // publish isn't called here, so neither the bulk title nor the host adapter is refreshed.
        viewModel.selectedThemes = filtersSelected.keys.toMutableSet()
    }

    companion object {
        const val ID_MARK_OR_CLEAR = 0
        const val TAG = "FilterDrawerManager"
    }
}
