/*
 * Shows a call-alert prompt for one target and dials it when the user confirms. The constructor
 * picks the address (the first row of a profile content query, else the given address) and
 * abandons it if a dispatch call is already active. show() then builds the visible AlertDialog
 * around the amended dispatch number, sizes its photo and routes its dismissal back to this
 * wrapper dialog. The PTT LED stays on while the prompt is up. The positive button or a PTT key
 * dials a call alert; cancel or back stops the early wakeup instead. The contact name and photo
 * fill in later from a background lookup.
 */
package com.motorola.ptt;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.profile.Profile;
import com.motorola.ptt.profile.ProfileUtils;
import com.motorola.ptt.util.PttUtils;
import com.motorola.ptt.util.contactLoad.Contact;
import com.motorola.ptt.util.contactLoad.ContactLoadUtils;

/**
 * Private call alert dialog.
 */
public class CallAlertDialog extends Dialog implements DialogInterface.OnDismissListener {

	protected static final String LOG_TAG = "CallInterfaceDialog";
	/**
	 * Taken once at construction. If it is null, the constructor dismisses before resolving an
	 * address, so mAddress stays null and show() builds no prompt.
	 */
	private final MainService.MainServiceBinder mMainServiceBinder = MainApp
			.getInstance().getMainServiceBinder();
	/**
	 * Set by startCall and read by show(). It is cleared when another call is active, which makes
	 * createAlertDlg return null.
	 */
	private String mAddress;
	private ImageView mPhotoView;
	/**
	 * The prompt the user actually sees; it is null until show() builds it.
	 */
	private AlertDialog mdlg;
	private TextView mNameView;
	private TextView mAddrView;
	/**
	 * Starts as the resolved address and is replaced by the amended dispatch number in
	 * createAlertDlg. The background contact lookup and the name fallback read it.
	 */
	private String mNumber;

	/**
	 * Constructs the call alert dialog
	 * 
	 */
	public CallAlertDialog(Context context, String address) {
		super(context);
		if (mMainServiceBinder == null) {
			dismiss();
			return;
		}

		startCall(address);
	}

	/**
	 * Resolves the target address and aborts if another call is active.
	 * 
	 * @param address the address to use when no profile number is found
	 */
	private void startCall(String address) {
		Uri mimeType = Uri.parse("vnd.android.cursor.item/vnd.iden20.profile");
		mAddress = null;
		if (mimeType != null) {
			Cursor cursor = getContext().getContentResolver().query(
					mimeType,
					new String[] { "data3" },
					null,
					null,
					null);
			// The finally block closes the cursor even if reading the column throws.
			try {
				if ((cursor != null) && (cursor.getCount() != 0)) {
					cursor.moveToFirst();
					// Only the first row's "data3" column is used; any further rows are ignored.
					mAddress = cursor.getString(0);
				} else {
					OLog.e(LOG_TAG, "startCall, cursor was null or empty");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (mAddress == null) {
			// A null address becomes the four-letter text "null" here, so mAddress is non-null
			// from this point unless the busy check below clears it.
			mAddress = String.valueOf(address);
		}

		mNumber = mAddress;

		OLog.v(LOG_TAG, "startCall, mimeType = " + String.valueOf(mimeType));
		// The check runs after the address is resolved. Clearing mAddress ensures a later show()
		// creates nothing.
		if (PttUtils.isDispatchCallActive()) {
			OLog.v(LOG_TAG,
					"startCall, ignoring dial request because another call is active");
			Toast.makeText(getContext(),
					R.string.error_user_already_in_call,
					Toast.LENGTH_SHORT).show();
			mAddress = null;
			dismiss();
			return;
		}
	}

	@Override
	public void show() {

		mdlg = createAlertDlg(mAddress);
		if (mdlg == null) {
			OLog.e(LOG_TAG, "startCall, could not create the CallAlert dialog");
			dismiss();
			return;
		}
		// This must follow createAlertDlg, because mPhotoView is only assigned there.
		adjustPhotoSize();
		// Dismissing the inner AlertDialog reaches onDismiss, which dismisses this wrapper too.
		mdlg.setOnDismissListener(this);
		mdlg.show();
	}

	/**
	 * Returns null for a null or empty user, or for a number that fails the UFMI check; in the
	 * latter case an error message and a NACK tone come first.
	 */
	private AlertDialog createAlertDlg(final String user) {
		if (user == null || TextUtils.isEmpty(user)) {
			return null;
		}

		// The amended number is what gets displayed, dialed and looked up as a contact.
		final String number = DispatchNumberUtils.amendNumberToDispatchNumber(user);

		if (!DispatchNumberUtils.isValidUfmi(number)) {
			PttErrorMessage.showErrorMessageFromApp(getContext(), PttErrorType.MESSAGE_DISPATCH_INVALID_NUMBER);
			PttTonePlayer.startTone(PttTonePlayer.TONE_PROP_NACK);
			return null;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		final View dlgView = LayoutInflater.from(getContext()).inflate(R.layout.call_alert_mt, null);
		final OnKeyListener onKeyListener;
		mAddrView = (TextView) dlgView.findViewById(R.id.ca_mt_infor);
		mNameView = (TextView) dlgView.findViewById(R.id.ca_mt_name);
		mPhotoView = (ImageView) dlgView.findViewById(R.id.picture_id);

		builder.setView(dlgView);
		builder.setTitle(getContext().getString(R.string.alert_label));
		mAddrView.setText("");
		// The name line shows the number until the contact lookup replaces it.
		mNameView.setText(number);
		mNumber = number;

		if (!TextUtils.isEmpty(user)) {
			/* call early wakeup of target */
			MainApp.getInstance().startEarlyWakeupOfTarget(user);
		}

		// The LED is forced on while the prompt is showing. The positive button, cancel, back and
		// the PTT key each turn it off again.
		MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_ALWAYS_ON);
		builder.setCancelable(false).setPositiveButton(R.string.mo_ca_push_btn, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
				mMainServiceBinder.dialCallAlert(number);
			}
		});
		builder.setCancelable(false).setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				/* stop early wakup of target */
				MainApp.getInstance().stopEarlyWakeupOfTarget();
				MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
				dialog.dismiss();
			}
		});
		onKeyListener = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode) {
					dialog.dismiss();
					// Stop alert call when user presses back
					// button
					MainApp.getInstance().stopEarlyWakeupOfTarget();
					MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
					return true;
				} else if (PttUtils.isPttKeycode(keyCode, getContext())) {
					MainApp.getInstance().getMainServiceBinder().updatePttLedStatus(NotificationBoss.FLAG_PTT_LED_OFF);
					MainApp.getInstance().getMainServiceBinder().dialCallAlert(number);
					dialog.dismiss();
					return true;
				} else {
					// All other keys go to the app-wide key handler, which decides whether they
					// are consumed.
					return MainApp.handleKey(getContext(), keyCode, event);
				}
			}
		};
		builder.setOnKeyListener(onKeyListener);

		// Load the target's contact off the UI thread and show its name and
		// picture.
		new AsyncTask<Void, Void, Contact>() {
			// The application context is kept so that the background work does not hold the
			// dialog's context.
			private final Context mContext = getContext().getApplicationContext();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mPhotoView.setImageResource(R.drawable.ic_contact_picture_holo_light);
			}

			@Override
			protected Contact doInBackground(Void... nothing) {
				Contact contact = null;
				// Without the READ_CONTACTS permission, no lookup is made and the result is null,
				// so the display falls back to the number.
				if (ContextCompat.checkSelfPermission(mContext, "android.permission.READ_CONTACTS")
						== PackageManager.PERMISSION_GRANTED) {
					contact = ContactLoadUtils.loadContact(mContext, mNumber);
				}
				return contact;
			}

			@Override
			protected void onPostExecute(Contact contact) {
				Profile profile = new Profile();
				profile.setUfmi(mNumber);
				CharSequence name;
				// Example: with contact "Ann", the name line reads "Ann" and the address line
				// reads " 123*45*6". With no match, the name line shows the number and the address
				// line is removed.
				if ((contact != null) && !TextUtils.isEmpty(contact.getName())) {
					name = contact.getName();
					profile.setName((String) name);
					mAddrView.setText(" " + mNumber);
				} else {
					name = mNumber;
					mAddrView.setVisibility(View.GONE);
				}
				mNameView.setText(name);
				ProfileUtils.loadImage(profile, mPhotoView);
			}
		}.execute();

		return builder.create();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The app key handler gets first refusal; the key reaches the default handling only if
		// that handler returns false.
		return MainApp.handleKey(getContext(), keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * Sizes the ImageView to a square of 35% of the screen width, limited to
	 * 25% of the screen height
	 */
	private void adjustPhotoSize() {
		final WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		if (wm != null) {
			final Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			// Example: a 1080x1920 display gives 378 against a 480 limit, so 378 px. A 2400x1080
			// display gives 840 against 270, so 270 px.
			int photosize = (int) (point.x * 0.35);
			int availableHeight = (int) (point.y * 0.25);

			ViewGroup.LayoutParams lp = mPhotoView.getLayoutParams();

			photosize = photosize > availableHeight ? availableHeight : photosize;

			lp.width = photosize;
			lp.height = photosize;
			mPhotoView.setLayoutParams(lp);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		dismiss();
	}

	/**
	 * If called after show(), this replaces the wrapper as the inner dialog's listener, so the
	 * inner dismissal then goes straight to the given listener. If called before show(), show()
	 * overwrites the inner listener with this wrapper.
	 */
	@Override
	public void setOnDismissListener(OnDismissListener listener) {
		// The listener is set on this dialog and on the underlying AlertDialog.
		super.setOnDismissListener(listener);
		if (mdlg != null)
		{
			mdlg.setOnDismissListener(listener);
		}
	}
}
