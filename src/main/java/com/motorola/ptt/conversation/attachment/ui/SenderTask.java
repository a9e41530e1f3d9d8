/*
 * Sends a batch of URIs to one address as an AsyncTask, with subclasses deciding how each URI is
 * sent and how failures are reported. onPreExecute, on the UI thread, checks the batch against a
 * file-count limit and shows either a progress dialog or an error dialog followed by cancellation.
 * doInBackground checks storage permission, then calls sendFile for each URI. It stops early if
 * the task is cancelled or a crowd conversation stops being active, which a content observer
 * tracks on its own thread. onPostExecute reports a non-zero combined error through onFail and
 * dismisses the progress dialog. Subclasses must fill the string resource fields in their
 * constructor, since onPreExecute reads them.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.crowd.CrowdDAO;
import com.motorola.ptt.data.NdmContract;
import com.motorola.ptt.util.PttUtils;

import java.lang.ref.WeakReference;

abstract class SenderTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Error code returned without trying any file when external storage is needed but not granted.
     */
    static final int FILE_NO_EXTERNAL_STORAGE_PERMISSION = 4;

    final String mAddress;
    final Uri[] mFiles;
    final WeakReference<Activity> mWeakActivity;
    /**
     * Gates the send loop; set by each crowd query, re-queried whenever the observer sees a
     * change, and always true for non-crowd addresses.
     */
    private boolean mIsActiveConversation;
    private CrowdObserver mCrowdObserver;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private ProgressDialogFragment mProgressDialogFragment;
    /**
     * Number of URIs whose sendFile returned non-zero.
     */
    int mFailCount;
    /**
     * String and plural resource ids for the dialogs; the base leaves them 0 and expects a
     * subclass to assign them.
     */
    int mCantFindTitle;
    int mCantFindMessage;
    int mCheckingSingular;
    int mCheckingPlural;
    int mLimitExceededMessage;

    SenderTask(Activity activity, String address, Uri... files) {
        mWeakActivity = new WeakReference<Activity>(activity);
        mAddress = address;
        mFiles = files;
        mFailCount = 0;
    }

    private void updateCrowdInfo() {
        Context context = MainApp.getInstance()
                .getApplicationContext();
        CrowdDAO crowdDAO = new CrowdDAO();
        mIsActiveConversation = crowdDAO.isCrowdActive(context, mAddress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // With no live activity, nothing is shown or checked here.
        Activity activity = mWeakActivity.get();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            // The limit comes from a preference and is 10 when unset; with 10, a batch of 12 shows
            // the limit dialog with 10 as the quantity and cancels.
            int limit = preferences.getInt("preference_max_file_count", 10);
            if (mFiles == null) {
                showDialog(activity, mCantFindTitle, mCantFindMessage);
                cancel(true);
            } else if (mFiles.length <= limit) {
                // One file gets the singular checking text, two or more the plural.
                int messageId = mFiles.length > 1 ? mCheckingPlural : mCheckingSingular;
                showProgressDialog(messageId);
            } else {
                Resources resources = activity.getResources();
                showDialog(activity, R.string.limit_exceeded,
                        resources.getQuantityString(mLimitExceededMessage, limit, limit));
                cancel(true);
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int error = 0;
        Context context = MainApp.getInstance().getApplicationContext();
        // Subclasses that keep files in internal storage override useInternalStorage to skip the
        // permission check.
        if (useInternalStorage() || ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {

            HandlerThread handlerThread = null;
            // For a crowd, a dedicated HandlerThread receives provider change notifications so the
            // loop can stop if the crowd becomes inactive. The observer is registered before the
            // first query so no change between them is missed.
            if (PttUtils.isValidCrowdAddress(mAddress)) {
                handlerThread = new HandlerThread("CrowdObserver");
                handlerThread.start();
                mCrowdObserver = new CrowdObserver(handlerThread.getLooper());
                ContentResolver cr = context.getContentResolver();
                cr.registerContentObserver(NdmContract.CROWDS_URI, true, mCrowdObserver);

                updateCrowdInfo();
            } else {
                mIsActiveConversation = true;
            }
            // Stops at the end of the batch, on cancellation, or as soon as the conversation is no
            // longer active; unsent files are not counted as failures.
            for (int i = 0; i < mFiles.length && !isCancelled() && mIsActiveConversation; i++) {
                int newError = sendFile(context, mFiles[i]);
                if (newError != 0) {
                    mFailCount++;
                }
                // Codes are combined bitwise, so one file returning 1 and another returning 4
                // yield 5, and a second file with the same code changes nothing.
                error |= newError;
                updateProgress(i);
            }
            // Unregisters the observer and stops its thread so neither outlives the task.
            if (mCrowdObserver != null && handlerThread != null) {
                    ContentResolver cr = context.getContentResolver();
                    cr.unregisterContentObserver(mCrowdObserver);
                    handlerThread.quit();
                    mCrowdObserver = null;
            }
        } else {
            error = FILE_NO_EXTERNAL_STORAGE_PERMISSION;
        }
        return error;
    }

    protected boolean useInternalStorage() {
        return false;
    }

    @Override
    protected void onPostExecute(Integer error) {
        Activity activity = mWeakActivity.get();
        if (activity != null && !activity.isFinishing()) {
            if (error != 0) {
                // Detaching the fragment's listener keeps the dismissal below from firing it. The
                // failure dialog from onFail carries mOnDismissListener instead, so the caller is
                // notified when the user closes that dialog.
                mProgressDialogFragment.setOnDismissListener(null);
                onFail(activity, error);
            }
            mProgressDialogFragment.dismiss();
            // Cleared so no later dialog reuses it.
            mOnDismissListener = null;
        }
    }

    void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    protected abstract void onFail(Context context, int error);

    abstract int sendFile(Context context, Uri file);

    /**
     * Formats args into the message resource; the dialog's only button just closes it, which fires
     * the dismiss listener if one is set.
     */
    protected void showDialog(Context context, int title, int message, Object... args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(context.getString(message, args))
                .setOnDismissListener(mOnDismissListener)
                .setPositiveButton(R.string.got_it, null)
                .show();
    }

    protected void showDialog(Context context, int title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setOnDismissListener(mOnDismissListener)
                .setPositiveButton(R.string.got_it, null)
                .show();
    }

    private void showProgressDialog(int messageId) {
        Activity activity = mWeakActivity.get();
        if (activity != null) {
            mProgressDialogFragment = ProgressDialogFragment.newInstance(messageId);
            mProgressDialogFragment.setOnDismissListener(mOnDismissListener);
            mProgressDialogFragment.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                    // we don't want the onDismiss to be called when we cancel the task
                    // (fragment.dismiss() in onPostExecute)
                    mOnDismissListener = null;
                }
            });
            // A batch gets a determinate horizontal bar stepped per file; a single file keeps the
            // fragment's default indeterminate style.
            if (mFiles.length > 1) {
                mProgressDialogFragment.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialogFragment.setIndeterminate(false);
                mProgressDialogFragment.setMax(mFiles.length);
                mProgressDialogFragment.setProgress(0);
            }
            mProgressDialogFragment.show(activity.getFragmentManager(), null);
        }
    }

    /**
     * Called from the background loop, so the update is posted to the UI thread; progress is the
     * index of the file just handled.
     */
    private void updateProgress(final int progress) {
        Activity activity = mWeakActivity.get();
        if (activity != null && mProgressDialogFragment != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialogFragment.setProgress(progress);
                }
            });
        }
    }

    int getFailCount() {
        return mFailCount;
    }

    int getSuccessCount() {
        // Total minus failures, so files the loop never reached are counted here too.
        return mFiles.length - mFailCount;
    }

    /**
     * Runs onChange on the HandlerThread's looper, apart from the task's background thread, and
     * re-queries whether the crowd is still active.
     */
    private final class CrowdObserver extends ContentObserver {

        CrowdObserver(Looper looper) {
            super(new Handler(looper));
        }

        @Override
        public void onChange(boolean selfChange) {
            updateCrowdInfo();
        }

    }

}
