/*
 * Shows the welcome screen with the app name in its title and waits for Continue. Continue writes
 * both completion flags in one edit, starts MainActivity with EXTRA_NEED_LOGIN in a fresh task and
 * finishes. Because the back stack is cleared, Back cannot return here.
 */
package com.motorola.ptt;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

/**
 * The first screen of a new install, after a logout and after an upgrade that needs it. Continue
 * records that the welcome and the upgrade are done and hands over to MainActivity, which sends
 * the user on to login or straight into the app.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        TextView title = findViewById(R.id.text_view_title);
        title.setText(getString(R.string.welcome_title, getString(R.string.app_name)));

        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() saves asynchronously, but the in-memory preferences already hold both
                // flags when MainActivity starts.
                PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this).edit()
                        .putBoolean("preferences_welcome_complete", true)
                        .putBoolean("preference_upgrade_completed", true)
                        .apply();
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.EXTRA_NEED_LOGIN, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
