/*
 * Lets the user pick the call-alert tone from a single-choice dialog and stores the choice under
 * "alerttoneId" in the default shared preferences when OK is pressed. Each selection previews a
 * tone after a short delay through one shared Runnable on the main Handler, and every new preview
 * cancels the pending one first. onCreate decides tuning mode from tuning files in the storage
 * path or a system property. Tuning mode swaps in a different tone list, and the preview then
 * reads a test config and either starts a tuning thread or plays the named tone after an operator
 * delay. Any dismissal of the dialog finishes the activity. Stopping the activity cancels
 * previews, and the selection and list state survive recreation.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.audio.ConfigurationUpdateClient;
import com.motorola.ptt.frameworks.audio.ToneTuningThread;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmClient;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CallAlertRingtoneActivity extends BaseActivity implements DialogInterface.OnDismissListener {
	protected static final String TAG = "CallAlertRingtoneActivity";

	private static final String RINGTONE_PICKUP_INDEX = "ringtone_pickup_index";
	private static final String RINGTONE_PREVIEW_INDEX = "ringtone_preview_index";
	private static final String RINGTONE_LIST_STATUS = "ringtone_list_status";
	/**
	 * Loaded from the same array resource as the adapter, so an index here matches a list
	 * position.
	 */
	private String[] toneArray;

	/**
	 * The currently checked position. mOriItem holds the stored value, and OK writes only when the
	 * two differ.
	 */
	private int mItem = 0;

	private int mOriItem = 0;

	/**
	 * The position the next preview plays; it is set both by clicks and by item selection.
	 */
	private int mPreviewItem = 0;

	private Handler mHandler = null;

	private Context mContext = null;

	private ArrayAdapter<?> mItems = null;

	private boolean tuning_flag = false;

	/*
	 * tone tuning test settings
	 */
	private int operator_setup_delay = 180000;	//3min
	private int gap_between_tones = 20000; 		//20s
	private boolean tone_play_auto = true;
	private String dir;

	private AlertDialog mDialog = null;

	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			Map<String, String> audio_configuration = new HashMap<String, String>();
			// The config values apply only when loading returns 0. A non-numeric number value
			// makes parseInt throw out of run().
			if (ConfigurationUpdateClient.loadSettingsFromFile("AudioTest_Config.xml", audio_configuration) == 0) {
				String op_delay_string = audio_configuration.get("OPERATOR_SETUP_DELAY");
				if (op_delay_string != null){
					operator_setup_delay = Integer.parseInt(op_delay_string) * 1000;
				}

				String gap_between_tones_string = audio_configuration.get("GAP_BETWEEN_TONES");
				if (gap_between_tones_string != null){
					gap_between_tones = Integer.parseInt(gap_between_tones_string) * 1000;
				}

				String tone_play_auto_string = audio_configuration.get("TONE_PLAY_AUTO");
				if (tone_play_auto_string != null){
					// Any value other than "true", in any case, turns auto play off.
					tone_play_auto = tone_play_auto_string.equalsIgnoreCase("true") ? true : false;
				}
			}

			// with tuning and auto play the tuning thread plays the tones, otherwise the selected tone is played.
			if (tuning_flag && tone_play_auto) {
				// isTuningOngoing is only ever set to true, so at most one ToneTuningThread starts
				// per activity instance.
				if(!isTuningOngoing)
				{
					isTuningOngoing = true;
					new ToneTuningThread(operator_setup_delay,gap_between_tones).start();
				}
			}

			else{
				// Without tuning, the tone ID is the list position plus 12, so position 3 plays ID
				// 15.
				int toneID = mPreviewItem + 12;

				if (tuning_flag) {
					toneID = PttTonePlayer.getToneIDForName(toneArray[mPreviewItem]);
					try {
						toneID = PttTonePlayer.getToneIDForName(toneArray[mPreviewItem]);
						final int tuningToneID = toneID;
						// The delayed tone is posted on mHandler, so stopPreviewRingtone or the
						// next preview also cancels it. The return skips the immediate play below.
						// If the try block throws, the error is logged and toneID plays at once.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								PttTonePlayer.startTone(tuningToneID);
							}
						}, operator_setup_delay);
						return;
					}
					catch(Exception e)
					{
						OLog.e(TAG, e.getMessage());
					}
				}

				PttTonePlayer.startTone(toneID);
			}
		}
	};

	private boolean isTuningOngoing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// read the tuning flag value

		try {
			// Any failure in reflection or invocation lands in the catch block, leaving
			// tuning_flag false.
			Class<?> systemPropertiesCl = Class.forName("android.os.SystemProperties");
			Method method = systemPropertiesCl.getMethod("get", String.class);
			dir = DeviceProfile.getStoragePath();

			Object tuning_value = method.invoke(null, "omega.audiotuning");

			// tuningFileExists runs first and shows its own toast when it finds a file.
			if (tuningFileExists() == 1 || tuning_value.equals("1"))
			{
				tuning_flag = true;
				PttTonePlayer.loadToneTuningData();

				/*
				 *  Loading tuning files for eq values
				 */
				PttTonePlayer.loadEQValues();

				OLog.v(TAG, "tuning flag is enabled " + tuning_value);
			}
			else {
				tuning_flag = false;
				OLog.v(TAG, "tuning flag is disabled " + tuning_value);
			}

			boolean isNSTuningModeOn = new File(dir, "ns_config.txt").exists();
			NdmClient.setNsTuningMode(isNSTuningModeOn);
		} catch (Exception e) {
			OLog.i(TAG,"failed in reading tuning flag");
		}

		// create call alert list based on the tuning flag
		int resId = R.array.alertTones;
		if (tuning_flag) resId = R.array.alertTones_tuning;

		toneArray = getResources().getStringArray(resId);
		// The adapter uses the same resource as toneArray so that names and positions line up.
		mItems = ArrayAdapter.createFromResource(this, resId, android.R.layout.select_dialog_singlechoice);

		mHandler = new Handler();
		mContext = this;

		// This must run before CreateAlertDlg, because mItem becomes the initially checked item.
		QuerySettingsPreference();

		mDialog = CreateAlertDlg();
		if (mDialog == null) {
			this.finish();
		} else {
			mDialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without an account, the main activity is started and this screen closes.
		if (AccountHelper.getCurrentAccount(this) == null) {
			OLog.d(TAG, "Account not found.");
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		stopPreviewRingtone();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The restored indexes affect later previews and saving, but the dialog was already built
		// in onCreate with the old mItem.
		mItem = savedInstanceState.getInt(RINGTONE_PICKUP_INDEX);
		mPreviewItem = savedInstanceState.getInt(RINGTONE_PREVIEW_INDEX);
		if (mDialog != null) {
			final ListView list = mDialog.getListView();
			if (list != null) {
				Parcelable state = savedInstanceState.getParcelable(RINGTONE_LIST_STATUS);
				if (state != null) {
					list.onRestoreInstanceState(state);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(RINGTONE_PICKUP_INDEX, mItem);
		outState.putInt(RINGTONE_PREVIEW_INDEX, mPreviewItem);
		if (mDialog != null) {
			final ListView list = mDialog.getListView();
			if (list != null) {
				Parcelable state = list.onSaveInstanceState();
				outState.putParcelable(RINGTONE_LIST_STATUS, state);
			}
		}
	}

	private AlertDialog CreateAlertDlg() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.call_alert_tone_picker_title);

		builder.setSingleChoiceItems(mItems,
				mItem,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A click both records the choice and previews it.
				mItem = which;
				mPreviewItem = which;
				playPreviewRingtone(500);
			}
		});

		builder.setCancelable(false).setPositiveButton(
				R.string.ok_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An unchanged choice is not written back.
						if (mItem != mOriItem) {
							UpdateSettingsPreference();
						}
					}
				});

		builder.setNegativeButton(
				R.string.cancel_label,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling dismisses the dialog, and onDismiss then finishes the
						// activity without saving.
						dialog.cancel();
					}
				});

		// Selection moves, for example by keys, preview a tone without changing the saved choice.
		builder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mPreviewItem = position;
				playPreviewRingtone(500);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing to do
			}
		});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					dialog.dismiss();
					return true;
				} else {
					return false;
				}
			}
		});

		final AlertDialog dialog = builder.create();
		// Every path that closes the dialog (OK, cancel or back) ends the activity.
		dialog.setOnDismissListener(this);

		return dialog;
	}

	/**
	 * Debounces previews: rapid selections within i ms (500 from both callers) play only the last
	 * one.
	 */
	protected void playPreviewRingtone(int i) {
		mHandler.removeCallbacks(mRunnable);
		stopPreviewRingtone();
		mHandler.postDelayed(mRunnable, i);
	}

	private void stopPreviewRingtone() {
		// This clears every pending callback, including a delayed tuning tone, and then stops the
		// playing tone.
		mHandler.removeCallbacksAndMessages(null);
		PttTonePlayer.stopTone();
	}

	private void QuerySettingsPreference() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		if (prefs == null) {
			return;
		}
		// Defaults to position 0 when nothing is stored.
		mItem = prefs.getInt(
				"alerttoneId",
				0);
		mOriItem = mItem;
	}

	private void UpdateSettingsPreference() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("alerttoneId", mItem);
		editor.apply();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		this.finish();
	}

	/**
	 * Check the all tuning files present on sdcard. We can check combinations of all tuning files flag value.
	 * 
	 * 1.tone and eq tuning file 2.tone tuning file 3.eq tuning file 4.opus tuning file
	 */
	private int tuningFileExists() {
		File toneFile = new File(dir, "tuning_default_tone.xml");
		File eqFile = new File(dir, "tuning_default_eq.xml");
		File opusFile = new File(dir, "tuning_default_eq_opus.xml");
		if ((toneFile.exists()) && ( (eqFile.exists()) || (opusFile.exists()))) {
			OLog.v(TAG, "find the tone and eq tuning files on sdcard :" + toneFile.getAbsolutePath() + "/" + toneFile.getName() + "/"
					+ eqFile.getName());
			Toast.makeText(this, R.string.alert_ringtone_tone_and_eq_runing, Toast.LENGTH_SHORT).show();
			return 1;
		} else {
			if (toneFile.exists()) {
				OLog.v(TAG, "find the tone tuning file on sdcard :" + toneFile.getAbsolutePath() + "/" + toneFile.getName());
				Toast.makeText(this, R.string.alert_ringtone_tone_tunng, Toast.LENGTH_SHORT).show();
				return 1;
			}
			if (eqFile.exists()) {
				OLog.v(TAG, "find the eq tuning file on sdcard :" + toneFile.getAbsolutePath() + "/" + eqFile.getName());
				Toast.makeText(this, R.string.alert_ringtone_eq_tuning, Toast.LENGTH_SHORT).show();
				return 1;
			}
			else if(opusFile.exists()) {
				OLog.v(TAG, "find the eq tuning file on sdcard :" + toneFile.getAbsolutePath() + "/" + opusFile.getName());
				Toast.makeText(this, R.string.alert_ringtone_eq_tuning, Toast.LENGTH_SHORT).show();
				return 1;
			}
			else {
				OLog.e(TAG, "did not find the tone or eq tuning file on sdcard :" + toneFile.getAbsolutePath() + "/" + toneFile.getName()
						+ "/" + eqFile.getName());
				return 0;
			}
		}
	}
}
