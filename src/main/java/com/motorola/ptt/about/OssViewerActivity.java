/*
 * Shows one license. It reads the title and text extras set by OssAdapter, puts the text in a
 * TextView and the title on the toolbar's action bar, and enables up navigation.
 */
package com.motorola.ptt.about;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.BaseActivity;
import com.motorola.ptt.R;

import java.security.InvalidParameterException;

public final class OssViewerActivity extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_oss_license);
    final Bundle bundle = getIntent().getExtras();
    // Only an intent with no extras at all fails creation; a missing key just gives null from
    // getString.
    if (bundle == null) {
      throw new InvalidParameterException("Missing Oss content.");
    }

    final String ossTitle = bundle.getString("extra_about_oss_title");
    final String ossContent = bundle.getString("extra_about_oss_content");
    final Toolbar toolbar = (Toolbar) findViewById(com.motorola.mototalk.R.id.tool_bar);
    final TextView textView = (TextView) findViewById(R.id.OssLicense);
    textView.setText(ossContent);
    setSupportActionBar(toolbar);
    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      // The title is set on the action bar only after setSupportActionBar, because that call is
      // what makes the toolbar the bar returned here.
      actionBar.setTitle(ossTitle);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }
  }
}
