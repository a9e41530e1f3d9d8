/*
 * Maps the toolbar's up arrow to the back action. onCreate installs the toolbar as the support
 * action bar and turns on its home button, and onOptionsItemSelected routes android.R.id.home to
 * onBackPressed while other items go to the superclass.
 */
package com.motorola.ptt.settings.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.R;

/**
 * Settings screens: a toolbar with an up button over R.id.content_frame, where subclasses put
 * their fragments. A subclass may set its own content view after this onCreate.
 */
public class BaseSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up button is enabled only when an action bar
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
