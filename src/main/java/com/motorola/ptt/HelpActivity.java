/*
 * Shows a help web page whose address getUrl builds from a stored or default base URL plus device,
 * locale and app details as query parameters. getUrl is static and also serves the EULA dialog.
 * onResume sends the user to MainActivity when there is no current account. Back first walks the
 * WebView history, and the toolbar home button does the same.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Locale;

public class HelpActivity extends BaseActivity {

    public static final String TAG = "HelpActivity";

    /**
     * Fixed addresses used only for the NII_LOGIN_HELP type in the BR package.
     */
    public static final String URL_HELP_US = "http://us-help.example/support";
    public static final String URL_HELP_BR = "http://br-help.example/atendimento";

    ProgressBar progressBar;

    private class myWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            return false;
        }
    }
    /**
     * HELP gives the plain query, EULA adds topic=EULA, and NII_LOGIN_HELP returns a fixed address
     * in the BR package and otherwise acts like HELP.
     */
    public enum UrlType {
        HELP,
        EULA,
        NII_LOGIN_HELP
    }

    WebView mHelpWebView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.help_dialog);

        Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        mHelpWebView = (WebView) findViewById(R.id.help);
        // Unlike the EULA dialog, this page runs scripts.
        mHelpWebView.getSettings().setJavaScriptEnabled(true);
        mHelpWebView.getSettings().setAllowFileAccess(false);
        mHelpWebView.setWebViewClient(new myWebViewClient());
        mHelpWebView.loadUrl(getUrl(HelpActivity.this, UrlType.HELP));
        // Shown until the client's onPageFinished hides it.
        progressBar = findViewById(R.id.progressBarHelp);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume ()
    {
        super.onResume();

        // With no account the screen closes and MainActivity opens in its place.
        if (AccountHelper.getCurrentAccount(this) == null){
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    public static String getUrl(Context c, UrlType type) {
        boolean isBr = "com.motorola.ptt.prip.br".equals(MainApp.sManifestPackage);
        boolean isForceHelpUs = type == UrlType.NII_LOGIN_HELP && isBr;
        if (isForceHelpUs) {
            return "com.motorola.ptt.prip.br".equals(MainApp.sManifestPackage) ? URL_HELP_BR : URL_HELP_US;
        } else {
            // A stored preference can override the base address, and otherwise the string resource
            // is used.
            String helpUrl = PreferenceManager.getDefaultSharedPreferences(c)
                    .getString("preference_help_url", c.getString(R.string.help_url));
            String model = Build.MODEL;
            String prod = Build.PRODUCT;
            String release = Build.VERSION.RELEASE;

            Locale current = Locale.getDefault();
            String language = current.getLanguage();
            String country = current.getCountry();
            // Stays empty if the package lookup fails, so the parameter is sent with no value.
            String packageName = "";
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                packageName = pInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                OLog.e(TAG, e.getMessage());
            }

            String versionName = "";
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                OLog.e(TAG, e.getMessage());
            }

            StringBuilder sb = new StringBuilder(helpUrl);
            sb.append("?m=").append(model).append("&os=").append(release).append("&hl=").append(language).append("-").append(country)
                    .append("&product=").append(prod).append("&client=").append(packageName).append("&app-version=").append(versionName);
            if (type == UrlType.EULA) {
                sb.append("&topic=").append("EULA");
            }

            // Removes every whitespace character, including spaces inside values such as the model
            // name.
            return sb.toString().replaceAll("\\s", "");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves through pages the user opened inside the WebView, and closes the screen
        // only when there is no history left.
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            // The toolbar up arrow takes the same path as the back button.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
        }
        return result;
    }
}
