/*
 * Runs an end-user log capture screen: the toggle starts or stops a session through EndUserLogger,
 * the send button uploads the captured logs, and upload results arrive later as an Intent extra
 * "status" that updateLogTxStatus turns into button, text and notification changes. The views,
 * resources, notification manager and activity reference are static fields filled in by onCreate,
 * so handleIntent, updateLogTxStatus and showNotification work only after an instance has been
 * created. Every notification posted here uses id 0, so each new one replaces the previous one.
 */
package com.motorola.ptt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.motorola.ptt.frameworks.logger.EndUserLogger;
import com.motorola.ptt.frameworks.logger.OLog;

public class EndUserLoggingActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LoggingFormActivity";
	/**
	 * Notification title; when the package lookup fails it falls back to a fixed label.
	 */
	private static String applicationName;
	/**
	 * Set true when the user presses send and cleared whenever a status update arrives.
	 */
	private static boolean sessionInProgress = false;
	/**
	 * These views are static so the static status handlers can reach them; they hold whatever the
	 * most recent onCreate stored.
	 */
	private static Button sendButton;
	private static ToggleButton startStopLogging;
	private static TextView statusMessage;
	/**
	 * Read by showNotification to get an application context, so it must be assigned before any
	 * notification is posted.
	 */
	private static EndUserLoggingActivity activityInstance;
	private static Resources res;
	private static NotificationManager notificationManager;
	private Spinner feedbackSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because the later steps and any static call rely on it.
		activityInstance = this;
		setContentView(R.layout.end_user_debug_form);

		Toolbar toolbar = findViewById(com.motorola.mototalk.R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		Context context = activityInstance.getApplicationContext();
		res = getResources();

		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo appInfo = null;

		try {
			String packageName = context.getPackageName();
			appInfo = packageManager.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			appInfo = null;
		}
		// getApplicationLabel returns a CharSequence, which is cast to String here.
		applicationName = (String) (appInfo != null ? packageManager.getApplicationLabel(appInfo) : "MOTOTALK");
		notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		feedbackSpinner = (Spinner) findViewById(R.id.SpinnerFeedbackType);

		// Create an ArrayAdapter using the string array and the custom spinner item layout
		ArrayAdapter<CharSequence> feedbackspinnerAdapter = ArrayAdapter.createFromResource(this, R.array.feedbacktypelist, R.layout.myspinneritem);

		// Specify the layout to use when the list of choices appears
		feedbackspinnerAdapter.setDropDownViewResource(R.layout.myspinneritem);
		// Apply the adapter to the spinner
		feedbackSpinner.setAdapter(feedbackspinnerAdapter);

		// Initialize views
		statusMessage = (TextView) findViewById(R.id.TextViewStatus);
		startStopLogging = (ToggleButton) findViewById(R.id.toggleButton2);
		startStopLogging.setOnClickListener(this);
		sendButton = (Button) findViewById(R.id.button2);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OLog.d(TAG, "Pressed send. ");
				// The flag is raised before the upload starts, and updateLogTxStatus lowers it
				// once a result comes back.
				sessionInProgress = true;
				sendLogs();
			}
		});
	}

	@Override
	public void onNewIntent(Intent incomingIntent) {
		super.onNewIntent(incomingIntent);
		OLog.v(TAG, "onNewIntent");
		handleIntent(incomingIntent);
	}

	/**
	 * Any incoming intent without a "status" extra is ignored; for example status 2 reaches
	 * updateLogTxStatus and shows the success text.
	 */
	static public void handleIntent(Intent incomingIntent) {
		// Check Log session status
		if (incomingIntent.hasExtra("status")) {
			int status = incomingIntent.getIntExtra("status", 1);
			updateLogTxStatus(status);
		}
	}

	public void sendLogs() {
		// The send button and the toggle stay disabled while the upload runs; updateLogTxStatus
		// re-enables the toggle and sets the send button for each result.
		statusMessage.setText(R.string.logs_transfer_please_wait);
		sendButton.setEnabled(false);

		EndUserLogger.sendLog();

		startStopLogging.setEnabled(false);
		showNotification(res.getString(R.string.upload_logs));
	}

	/**
	 * Cancels and then re-posts notification 0, and tapping it reopens this activity.
	 */
	public static void showNotification(String message) {
		Context context = activityInstance.getApplicationContext();
		Intent notifyIntent = new Intent(context, EndUserLoggingActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
		Notification n = new Notification.Builder(context)
				.setContentTitle(applicationName)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentText(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();

		// Auto-cancel is already set by the builder; the flag is OR-ed in as well.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.cancel(0);
		notificationManager.notify(0, n);
	}

	/**
	 * An enabled send button means a stopped session's logs have not been sent, or a send failed,
	 * so the user is asked to confirm before a new session starts.
	 */
	public void startLogging() {
		notificationManager.cancel(0);
		if (sendButton.isEnabled()) {
			displayStartAlertDialog(res.getString(R.string.feedbackbutton), res.getString(R.string.start_log_alert)); // Alert
																														// if
																														// there
																														// is
																														// already
																														// one.
		} else { // Start logging.
			// Starts a session using the typed feedback and the selected category, and disables
			// send until the session is stopped.
			showNotification(res.getString(R.string.logging_progress));

			EditText et = (EditText) findViewById(R.id.EditTextFeedbackBody);
			String feedbackCommends = et.getText().toString();

			String feedbackcategory = feedbackSpinner.getSelectedItem().toString();

			statusMessage.setText(R.string.logging_progress);
			sendButton.setText(R.string.send_logs);

			sendButton.setEnabled(false);
			EndUserLogger.startLogging(feedbackCommends, feedbackcategory);
		}
	}

	@Override
	public void onClick(View v) {
		// isChecked already reflects the state after this click, so checked means the user just
		// asked to start.
		if (startStopLogging.isChecked()) { // Start new logging session.
			startLogging();
		} else { // Stop logging session.
			// Stopping enables send and offers to upload right away through the send dialog.
			EndUserLogger.stopLogging();
			statusMessage.setText(R.string.complete_send);
			sendButton.setEnabled(true);
			showNotification(res.getString(R.string.complete_send));
			displaySendAlertDialog(res.getString(R.string.send_logs), res.getString(R.string.send_log_alert));
		}
	}

	/**
	 * Yes uploads through sendLogs; no only closes the dialog and leaves the send button enabled.
	 */
	public void displaySendAlertDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				sendLogs();
			}
		}).create().show();
	}

	/**
	 * No unchecks the toggle so it matches the fact that no session started; yes runs the same
	 * start steps as startLogging.
	 */
	public void displayStartAlertDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (startStopLogging.isChecked()) {
					startStopLogging.setChecked(false);
				}
			}
		}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showNotification(res.getString(R.string.logging_progress));

				EditText et = (EditText) findViewById(R.id.EditTextFeedbackBody);
				String feedbackCommends = et.getText().toString();

				String feedbackcategory = feedbackSpinner.getSelectedItem().toString();

				statusMessage.setText(R.string.logging_progress);
				sendButton.setText(R.string.send_logs);

				sendButton.setEnabled(false);
				EndUserLogger.startLogging(feedbackCommends, feedbackcategory);
			}
		}).create().show();
	}

	/**
	 * Sends the task to the background instead of finishing, so the activity and its static views
	 * stay alive while a session runs.
	 */
	@Override
	public void onBackPressed() {
		// minimize the activity
		moveTaskToBack(true);
	}

	/**
	 * Each call re-enables the toggle and clears the session flag; 0 and 1 leave send enabled with
	 * failure texts (1 relabels it resend), 2 disables send after success, 3 enables send and
	 * unchecks and disables the toggle, and any other value changes nothing else.
	 */
	public static void updateLogTxStatus(int status) {
		OLog.d(TAG, "Status came back as" + status);
		startStopLogging.setEnabled(true);
		sessionInProgress = false;
		switch (status) {
		case 0:
			sendButton.setText(R.string.send_logs);
			sendButton.setEnabled(true);
			statusMessage.setText(R.string.send_failed);
			showNotification(res.getString(R.string.upload_failed));
			break;
		case 1:
			sendButton.setText(R.string.resend_logs);
			sendButton.setEnabled(true);
			statusMessage.setText(R.string.send_failed_retry);
			showNotification(res.getString(R.string.upload_failed));
			break;
		case 2:
			sendButton.setText(R.string.send_logs);
			sendButton.setEnabled(false);
			statusMessage.setText(R.string.success_send);
			showNotification(res.getString(R.string.success_send));
			break;
		case 3:
			sendButton.setEnabled(true);
			if (startStopLogging.isChecked()) {
				startStopLogging.setChecked(false);
			}
			// The toggle stays disabled until the next status update re-enables it.
			startStopLogging.setEnabled(false);
			statusMessage.setText((R.string.complete_send));
			showNotification(res.getString(R.string.complete_send));

			break;
		}
	}
}
