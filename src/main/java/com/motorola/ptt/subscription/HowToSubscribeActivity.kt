/*
 * Binds a RecyclerView to the LiveData from HowToSubscribeViewModel. Each Resource emission sets
 * the progress bar and the error text from its status. Only a SUCCESS replaces the adapter's list,
 * so a later LOADING or ERROR keeps the last list on screen. The up arrow finishes the screen
 * directly rather than going through the back action.
 */
package com.motorola.ptt.subscription

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R
import com.motorola.ptt.repository.Resource
import com.motorola.ptt.viewmodel.HowToSubscribeViewModel

/**
 * Lists the ways to subscribe that the activation server offers for the current plan.
 */
class HowToSubscribeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_how_to_subscribe)

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.how_to_subscribe_title)
        }

        val adapter = HowToSubscribeAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_how_to_subscribe).apply {
            layoutManager = LinearLayoutManager(this@HowToSubscribeActivity)
            // this.adapter names the view's property; the plain adapter is the local one created
            // above.
            this.adapter = adapter
        }
        val progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        val errorText = findViewById<TextView>(R.id.text_view_error)

        // Observed with the activity as lifecycle owner, so emissions reach the observer only
        // while the activity is active and stop when it is destroyed.
        ViewModelProvider(this).get(HowToSubscribeViewModel::class.java)
            .getHowToSubscribeItems()
            .observe(this, Observer { resource ->
                progressBar.visibility =
                    if (resource.status == Resource.Status.LOADING) View.VISIBLE else View.GONE
                errorText.visibility =
                    if (resource.status == Resource.Status.ERROR) View.VISIBLE else View.GONE
                if (resource.status == Resource.Status.SUCCESS) {
                    // Null data on success is shown as an empty list.
                    adapter.setHowToSubscribeItemsList(resource.data ?: emptyList())
                }
            })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
