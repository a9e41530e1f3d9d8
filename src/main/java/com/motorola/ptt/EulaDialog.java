/*
 * Shows the legal page in a WebView inside an alert dialog fragment. The URL comes from
 * HelpActivity.getUrl with the EULA type, and the inner client hides the progress bar once the
 * page finishes loading.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import java.util.Objects;

public final class EulaDialog extends AppCompatDialogFragment {

	/**
	 * Visible while the page loads and hidden by onPageFinished.
	 */
	ProgressBar mProgressBar;
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context c = getContext();
		View v = LayoutInflater.from(c).inflate(R.layout.eula_dialog, null);
		mProgressBar = v.findViewById(R.id.progress_text);
		WebView eulaWebView = (WebView) v.findViewById(R.id.eula);
		// Script and local file access are turned off for this page.
		eulaWebView.getSettings().setJavaScriptEnabled(false);
		eulaWebView.getSettings().setAllowFileAccess(false);
		eulaWebView.setWebViewClient(new myWebViewClient());
		eulaWebView.loadUrl(HelpActivity.getUrl(c, HelpActivity.UrlType.EULA));
		// show() displays the dialog and returns it, so the fullscreen flag is applied to a window
		// that is already on screen.
		final Dialog dlg = new AlertDialog.Builder(Objects.requireNonNull(c))
				.setIcon(R.mipmap.ic_launcher)
				.setTitle(R.string.about_legal_information_title)
				.setPositiveButton(R.string.ok_label, null)
				.setView(v)
				.show();
		if (dlg.getWindow() != null) {
			dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		return dlg;
	}

	private class myWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning false lets links open inside this WebView rather than in another app.
			return false;
		}
	}
}
