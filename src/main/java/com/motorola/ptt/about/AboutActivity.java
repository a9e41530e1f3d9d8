/*
 * Shows the about screen by putting an AboutFragment into the content frame inherited from the
 * settings base layout.
 */
package com.motorola.ptt.about;

import android.os.Bundle;

import com.motorola.ptt.R;
import com.motorola.ptt.settings.ui.BaseSettingsActivity;

public final class AboutActivity extends BaseSettingsActivity {
  private static final String ABOUT_FRAGMENT_TAG = "ABOUT_FRAGMENT_TAG";

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs on recreation too, so any restored fragment in the frame is replaced by a new one under
    // the same tag.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, new AboutFragment(), ABOUT_FRAGMENT_TAG)
        .commitAllowingStateLoss();
  }
}
