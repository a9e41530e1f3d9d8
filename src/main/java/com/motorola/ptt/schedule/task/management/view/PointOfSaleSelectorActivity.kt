/*
 * Lets the user pick a point of sale from a paged, searchable list and hands the chosen one back
 * to the calling activity. Results come from PointOfSaleViewModel through its pointOfSales
 * LiveData, and load errors arrive separately as PointOfSaleRxEvent events on RxBus. The "show
 * more" button and the search box both reuse the view model's currentPage and the stringSearch
 * field, so a page request always carries the active filter. The empty-search group is reused for
 * three states: no results, the three-character search hint, and load errors. A confirmation
 * screen started with RC_POS_CONFIRMATION decides the final result, which onActivityResult
 * forwards to the caller.
 */
package com.motorola.ptt.schedule.task.management.view

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.bus.RxBus
import com.motorola.ptt.bus.event.PointOfSaleRxEvent
import com.motorola.ptt.frameworks.logger.OLog
import com.motorola.ptt.schedule.task.management.model.PointOfSale
import com.motorola.ptt.schedule.task.management.viewmodel.PointOfSaleViewModel
import com.motorola.ptt.util.setSafeOnClickListener

import io.reactivex.disposables.Disposable

import java.net.HttpURLConnection

class PointOfSaleSelectorActivity : BaseActivity() {
    companion object {
        private const val TAG = "PointOfSaleSelectorActivity"
        /**
         * Request code matched in onActivityResult; the negative status codes below are kept apart
         * from real HTTP codes such as 403 in the RxBus handler.
         */
        const val RC_POS_CONFIRMATION = 1001
        const val NO_INTERNET = -1
        const val TIMEOUT_ERROR = -3
        /**
         * Page size sent with every request, whether it is the first load, "show more" or a
         * search.
         */
        const val PAGINATION_SIZE = 20
        const val GENERIC_ERROR = -2
    }
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; the observer's safe
     * call then leaves the search item as it is.
     */
    private var menuOption: Menu? = null
    private var searchView: SearchView? = null
    /**
     * Holds the current query, which is only set once it has three or more characters, so "show
     * more" pages keep the same filter; it is reset to null when the search collapses.
     */
    private var stringSearch: String? = null
    private var posViewModel: PointOfSaleViewModel? = null
    private var posAdapter: PointOfSaleAdapter? = null
    /**
     * Subscription to the error events on RxBus; it is disposed in onDestroy.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_point_of_sale_selector)

        val toolBar = findViewById<View>(R.id.tool_bar) as Toolbar
        setSupportActionBar(toolBar)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = getString(R.string.choose_location_label)
        }

        posViewModel = ViewModelProvider(this).get(PointOfSaleViewModel::class.java)

        posAdapter = PointOfSaleAdapter(this)

        findViewById<RecyclerView>(R.id.recycler_view_point_of_sales)?.adapter = posAdapter
        findViewById<RecyclerView>(R.id.recycler_view_point_of_sales)?.layoutManager =
                LinearLayoutManager(
                        this,
                        LinearLayoutManager.VERTICAL,
                        false
                )

        // The first load has no name filter, and its results reach the observer below rather than
        // being returned here.
        posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage)
        // Each emission replaces every adapter item with posList and hides the progress bar, then
        // stores the list back as allPointOfSales.
        posViewModel?.pointOfSales?.observe(this, Observer<List<PointOfSale>> { posList ->
            val totalOfPdv = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt("preference_number_total_pdv", 0)
            findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
            menuOption?.findItem(R.id.search)?.isVisible = true
            posAdapter?.setItems(posList)

            if (posList != null && posList.isEmpty()) {
                findViewById<ImageView>(R.id.image_view_empty_search).setImageDrawable(
                        ContextCompat.getDrawable(this, R.drawable.empty_search)
                )
                findViewById<TextView>(R.id.text_view_empty_search).text =
                        getString(R.string.empty_search)
                findViewById<Group>(R.id.group_show_more).visibility = View.GONE
                findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_empty_search).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility =
                        View.VISIBLE
            }
            // For example, with a total of 45 and 20 loaded items, the button shows 25 remaining;
            // once all 45 are loaded, the button is hidden.
            if (posList.isEmpty() || totalOfPdv == posList.size) {
                findViewById<Group>(R.id.group_show_more).visibility = View.GONE
            } else {
                findViewById<Group>(R.id.group_show_more).visibility = View.VISIBLE
                findViewById<TextView>(R.id.text_view_more_pdv).text =
                        getString(R.string.number_of_calls, totalOfPdv - posList.size)
            }

            posViewModel?.allPointOfSales = posList

            posList.forEach { pos ->
                OLog.d(TAG, "Point of sales loaded:\n$pos\n")
            }
        })

        // Advances the page before requesting it and passes stringSearch, so the next page follows
        // the same filter; the progress bar stays up until the observer fires.
        findViewById<View>(R.id.view_more_pdv).setSafeOnClickListener {
            posViewModel?.apply {
                currentPage += 1
            }
            posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage, name = stringSearch)
            findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
        }

        // Errors bypass the LiveData, so each event replaces the list with the error panel and
        // stops the progress bar itself.
        disposable = RxBus.listen(PointOfSaleRxEvent.EventPointOfSale::class.java)
                .subscribe {
                    // TIMEOUT_ERROR and NO_INTERNET come from the negative codes in the companion,
                    // 403 is matched as an HTTP status, and any other code falls to the generic
                    // message.
                    when (it.statusCode) {
                        TIMEOUT_ERROR -> {
                            findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(R.drawable.ic_no_connection_monitoring)
                            findViewById<TextView>(R.id.text_view_empty_search).text = getString(R.string.point_of_sales_time_out_error_description)
                        }
                        NO_INTERNET -> {
                            findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(R.drawable.ic_no_connection_monitoring)
                            findViewById<TextView>(R.id.text_view_empty_search).text = getString(R.string.point_of_sales_no_connection_description)
                        }
                        HttpURLConnection.HTTP_FORBIDDEN -> {
                            findViewById<ImageView>(R.id.image_view_error).setImageResource(R.drawable.ic_permission_monitoring)
                            findViewById<TextView>(R.id.text_view_error).text = getString(R.string.point_of_sales_permission_error_description)
                        }
                        else -> {
                            findViewById<ImageView>(R.id.image_view_empty_search).setImageResource(R.drawable.ic_generic_error_monitoring)
                            findViewById<TextView>(R.id.text_view_empty_search).text = getString(R.string.point_of_sales_generic_error_description)
                        }
                    }
                    // These run after every branch, so each error leaves the list hidden and the
                    // empty-search group visible.
                    findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
                }
    }

    /**
     * Only the confirmation request is handled: RESULT_OK forwards its data to the caller and
     * closes this screen, while any other result is just logged and leaves the selector open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RC_POS_CONFIRMATION -> {
                when (resultCode) {
                    RESULT_OK -> {
                        setResult(RESULT_OK, data)
                        finish()
                    }
                    RESULT_CANCELED -> OLog.d(TAG, "User cancelled his choice of point of sale")
                    else -> OLog.d(TAG, "This case is not being treated")
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar up arrow goes through onBackPressed, so it sets RESULT_CANCELED as well.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Sets the cancel result before finishing, so a caller never sees a stale result from an
     * earlier setResult.
     */
    override fun onBackPressed() {
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.point_of_sales_options, menu)
        this.menuOption = menu
        menu?.findItem(R.id.search)?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Collapsing returns to page 1 with no filter, clears the cached list and the query,
            // then detaches the query listener.
            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                stringSearch = null
                posViewModel?.currentPage = 1
                posViewModel?.allPointOfSales = listOf()
                posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage)
                searchView?.setQuery("", false)
                searchView?.clearFocus()
                searchView?.setOnQueryTextListener(null)
                return true
            }

            // The SearchView is looked up on each expand, and the hint panel stays in place of the
            // list until the user types enough characters.
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                searchView = menu.findItem(R.id.search).actionView as SearchView
                searchView?.queryHint = getString(R.string.share_search_hint)
                posViewModel?.currentPage = 1
                showCharactersWarning()
                searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean = false

                    // Each change starts again from page 1. For example, "ab" only shows the hint,
                    // while "abc" clears the cache, stores the query and requests page 1 filtered
                    // by "abc". Each further keystroke sends a new request.
                    override fun onQueryTextChange(pdvString: String): Boolean {
                        posViewModel?.currentPage = 1
                        // Searching starts from three characters
                        if (pdvString.length >= 3) {
                            posViewModel?.allPointOfSales = listOf()
                            stringSearch = pdvString
                            posViewModel?.getPointOfSales(PAGINATION_SIZE, posViewModel?.currentPage, name = pdvString)
                            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                        } else {
                            showCharactersWarning()
                        }
                        // Returning false leaves the SearchView's default handling in place.
                        return false
                    }
                })
                return true
            }

        })

        return true
    }

    /**
     * Reuses the empty-search panel with the search-requirement image and text, and hides both the
     * list and the "show more" group.
     */
    fun showCharactersWarning() {
        findViewById<ImageView>(R.id.image_view_empty_search).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.search_requirement)
        )
        findViewById<TextView>(R.id.text_view_empty_search).text =
                getString(R.string.pos_search_requirement)
        findViewById<Group>(R.id.group_show_more).visibility = View.GONE
        findViewById<Group>(R.id.group_empty_search).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recycler_view_point_of_sales).visibility = View.GONE
    }

    override fun onDestroy() {
        // Disposing first stops bus events from touching this activity's views once it is being
        // destroyed.
        disposable?.dispose()
        super.onDestroy()
    }
}
