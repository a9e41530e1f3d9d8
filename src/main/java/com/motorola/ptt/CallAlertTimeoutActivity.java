/*
 * Shows a single-choice dialog of alert timeout labels and preselects the entry whose value
 * matches the stored "alertdurationId" preference. It writes the chosen value back only when OK is
 * pressed and the choice differs from that entry. onCreate loads the label adapter and the
 * matching int values array before reading the preference, because the index search needs the
 * values. Closing the dialog by OK, Cancel or Back reaches onDismiss, which finishes the activity.
 * onResume sends the user to MainActivity when no account is present.
 */
package com.motorola.ptt;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.accounts.AccountHelper;

public class CallAlertTimeoutActivity extends BaseActivity implements DialogInterface.OnDismissListener{

	/**
	 * mItem tracks the row currently checked and mOriItem the row matching the stored preference;
	 * comparing the two decides whether OK writes anything.
	 */
	private int mItem = 0, mOriItem = 0;
	private static final String RINGTONE_TIMEOUT_PICKUP_INDEX = "ringtone_timeout_pickup_index";
	private static final String RINGTONE_TIMEOUT_LIST_STATUS = "ringtone_timeout_list_status";
	private ArrayAdapter<?> mItems;
	private AlertDialog mDialog = null;
	/**
	 * Parallel to the labels in mItems, so list row i stands for the value mItemsValue[i].
	 */
	private int []mItemsValue;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	    mItems = ArrayAdapter.createFromResource(this, R.array.preferences_alert_timeout_labels, android.R.layout.select_dialog_singlechoice);
		mItemsValue = getResources().getIntArray(R.array.preferences_alert_timeout_values);
		// Must run after mItemsValue is filled, because the search for the stored value walks that
		// array.
		QuerySettingsPreference();
		mDialog = CreateAlertDlg();
		if(mDialog == null){
			finish();
		}
		else{
			mDialog.show();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Checked on every resume, not just on create, so the screen closes itself whenever no
		// account is set and returns to MainActivity in a new task.
		if(AccountHelper.getCurrentAccount(this) == null){
			Intent intent = new Intent();
			intent.setClass(this,MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();	
		}
	}

	private AlertDialog CreateAlertDlg(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.call_alert_timeout_title);
		// mOriItem is the initially checked row; a click only updates mItem, and nothing is saved
		// until OK.
		builder.setSingleChoiceItems(mItems, mOriItem, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
				mItem = which;
		    }
		 });
		// With cancelable false, touching outside does not close the dialog, so the explicit
		// buttons and the key listener below are the only exits.
		builder.setCancelable(false)
		   .setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	// Skips the preference write when the user re-confirms the row that was already
		    	// stored.
		    	if(mItem != mOriItem){
		    		UpdateSettingsPreference();
		    	}
		    }
		})
		   .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		         dialog.cancel();
		    }
		});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    	// Returning true consumes Back; the dismiss still reaches onDismiss, which
		    	// finishes the activity.
		    	if(KeyEvent.KEYCODE_BACK == keyCode){
		    		dialog.dismiss();
		    		return true;
		    	}
		        return false;
		    }
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(this);
		return alertDialog;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
		// Runs after onCreate has rebuilt the dialog, so the saved list state can be pushed into
		// the new dialog's list to re-show the checked row and scroll position.
		mItem = icicle.getInt(RINGTONE_TIMEOUT_PICKUP_INDEX);
		if (mDialog != null) {
			ListView listView = mDialog.getListView();
			if (listView != null) {
				Parcelable state = icicle.getParcelable(RINGTONE_TIMEOUT_LIST_STATUS);
				if (state != null) {
					listView.onRestoreInstanceState(state);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(RINGTONE_TIMEOUT_PICKUP_INDEX, mItem);
		if (mDialog != null) {
			ListView listView = mDialog.getListView();
			if (listView != null) {
				outState.putParcelable(RINGTONE_TIMEOUT_LIST_STATUS, listView.onSaveInstanceState());
			}
		}
	}

	private void QuerySettingsPreference(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp == null) {
			return;
		}
		// Linear search for the stored value, defaulting to 60*1000 when unset; e.g. with values
		// {a, 60000, b} and nothing stored, the loop stops at index 1.
		int selectItem = sp.getInt("alertdurationId", 60*1000);
		mOriItem = 0;
		while(mOriItem < mItemsValue.length){
			if(selectItem == mItemsValue[mOriItem]){
				break;
			}
			mOriItem++;
		}
		mItem = mOriItem;
	}
	
	private void UpdateSettingsPreference(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		// Stores the value, not the row index, so the preference stays meaningful if the label
		// order changes.
		editor.putInt("alertdurationId", mItemsValue[mItem]);
		// apply writes asynchronously without blocking the click handler.
		editor.apply();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
