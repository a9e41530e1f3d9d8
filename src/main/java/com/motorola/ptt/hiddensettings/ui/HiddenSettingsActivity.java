/*
 * Shows the hidden settings screen behind a non-cancelable password dialog. A wrong password or
 * Cancel finishes the activity, and a matching one just closes the dialog. openSesame is a static
 * entry point that maps typed dial strings to this activity or to the end-user logging activity.
 */
package com.motorola.ptt.hiddensettings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.EndUserLoggingActivity;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.hiddensettings.HiddenSettingsUnlocker;
import com.motorola.ptt.settings.ui.BaseSettingsActivity;

public class HiddenSettingsActivity extends BaseSettingsActivity {

	private static final String TAG = "HiddenSettingsActivity";
	
	/**
	 * Holds the same text as HiddenSettingsUnlocker.UNLOCK_EUL_STRING; openSesame compares input
	 * against this field.
	 */
	private static final String ENDUSER_LOG_STRING = "##33284#";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        Context context = getApplicationContext();
        
        FrameLayout frame = new FrameLayout(context);
        
        final EditText text = new EditText(context);
        // Password variation masks the typed characters.
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        text.setPadding(20, 40, 20, 40);
        
        frame.addView(text);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so back presses and outside touches do nothing and only the two buttons
        // close it.
        builder.setMessage("Password")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hashes the typed text and compares it with the stored digest; on a match
                        // the dialog simply closes and the settings stay visible.
                        if (HiddenSettingsUnlocker.checkPassword(text.getText().toString())) {
                            //OK
                        } else {
                            //WRONG
                            finish();
                        }

                        dialog.cancel();

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.setView(frame);

        AlertDialog alert = builder.create();
        alert.show();
        
        HiddenSettingsFragment frag = new HiddenSettingsFragment();
        // The fragment is committed in the same onCreate, underneath the dialog.
        // commitAllowingStateLoss does not throw if the state has already been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commitAllowingStateLoss();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
	        Intent intent = new Intent(this, MainActivity.class);
	        // CLEAR_TOP returns to an existing MainActivity and removes the activities above it
	        // instead of stacking a new copy.
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true only when str matched one of the two strings and an activity was started, so
	 * callers can tell the input was consumed.
	 */
	public static boolean openSesame(final Context context, final String str) {
		
		if (HiddenSettingsUnlocker.UNLOCK_STRING.equals(str)) {
			context.startActivity(new Intent(context.getApplicationContext(),
					HiddenSettingsActivity.class));
			
			return true;
			
		} else if (ENDUSER_LOG_STRING.equals(str)) {
			context.startActivity(new Intent(context.getApplicationContext(),
					EndUserLoggingActivity.class));
			
			return true;
		}
		
		return false;
	}
}
