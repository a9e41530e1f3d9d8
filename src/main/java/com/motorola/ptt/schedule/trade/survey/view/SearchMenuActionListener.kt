/*
 * Wires the search menu item: expanding resets the question position, logs analytics, takes the
 * SearchView, sets its hint and pushes every text change into the view model's search query before
 * refreshing the adapter, while collapsing clears the query and detaches the listener.
 */
package com.motorola.ptt.schedule.trade.survey.view

import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.SearchView

import com.motorola.ptt.R
import com.motorola.ptt.analytics.AnalyticsWrapper

public class SearchMenuActionListener(
    private val activity: SurveyActivity,
    private val createdMenu: Menu
) : MenuItem.OnActionExpandListener {
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        activity.surveyViewModel?.currentQuestionPosition = 0
        AnalyticsWrapper.logSurveyMenuAction(AnalyticsWrapper.SurveyMenuSource.SEARCH)
        // The cast throws if the search item's action view is not a SearchView.
        activity.searchView = createdMenu.findItem(R.id.search).actionView as SearchView
        activity.searchView?.run {
            queryHint = activity.getString(
                R.string.survey_search_pattern,
                activity.getString(R.string.survey_themes_label)
            )
        }
        activity.surveyViewModel?.isFiltering = false

        activity.searchView?.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false leaves submit to the SearchView's default handling, since
                    // filtering already happens on each text change.
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    activity.surveyViewModel?.searchQuery = newText
                    activity.updateAdapter()
                    return false
                }
            }
        )

        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        activity.searchView?.setQuery("", false)
        activity.searchView?.clearFocus()
        // Detached only after the query is cleared, so the listener still sees the empty text and
        // resets the search query.
        activity.searchView?.setOnQueryTextListener(null)
        return true
    }
}
