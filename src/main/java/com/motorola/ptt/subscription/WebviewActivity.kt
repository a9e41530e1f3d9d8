/*
 * Opens one web page, taken from the EXTRA_URL extra, in a WebView inside the help_dialog layout
 * and puts an up arrow in the toolbar. onCreate wires the views, then loads the page. The progress
 * bar shows from the start of the load until the client's onPageFinished hides it. Back and the up
 * arrow both step through the WebView's history first and leave the screen only when there is no
 * earlier page.
 */
package com.motorola.ptt.subscription

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.motorola.ptt.BaseActivity
import com.motorola.ptt.R

/**
 * Shows the page of the "url-to-show" extra, such as the store's forgot-password page.
 */
class WebviewActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_dialog)

        setSupportActionBar(findViewById<Toolbar>(R.id.tool_bar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val progressBar = findViewById<ProgressBar>(R.id.progressBarHelp)
        webView = findViewById(R.id.help)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = false
        // The client is set before loadUrl, so the first page's finish already reaches it and
        // hides the bar.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
            }
        }
        val url = intent.getStringExtra(EXTRA_URL)
        // Without the extra there is nothing to show, so the screen closes at once and loads
        // nothing.
        if (url == null) {
            finish()
            return
        }
        progressBar.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Up goes through onBackPressed, so it steps back in the page history just like the
            // back key.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val EXTRA_URL = "url-to-show"
    }
}
