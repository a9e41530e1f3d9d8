/*
 * Shows a ProgressDialog inside a retained DialogFragment so a caller can configure and update it
 * before or after the dialog exists. Each setter stores its value in a field and forwards it to
 * the live dialog if there is one. onCreateDialog applies the stored fields to a new dialog, and
 * the fields also travel through the saved-state bundle. Cancel and dismiss events are forwarded
 * to optional listeners set by the caller.
 */
package com.motorola.ptt.conversation.attachment.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.motorola.ptt.R;

public class ProgressDialogFragment extends DialogFragment {

    private static final String INDETERMINATE_KEY = "indeterminateKey";
    private static final String MAX_KEY = "maxKey";
    private static final String PROGRESS_STYLE_KEY = "progressStyleKey";
    private static final String PROGRESS_KEY = "progressKey";
    private static final String MESSAGE_RES_KEY = "messageResKey";
    private int mMessageRes;
    private DialogInterface.OnDismissListener mOnDismissListener;
    private ProgressDialog mProgressDialog;
    private DialogInterface.OnCancelListener mOnCancelListener;
    private boolean mIndeterminate = true;
    private int mMax;
    private int mProgress;
    private int mProgressStyle;

    public ProgressDialogFragment() {

    }

    public static ProgressDialogFragment newInstance(int messageRes) {
        Bundle args = new Bundle();
        args.putInt(MESSAGE_RES_KEY, messageRes);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);
        // A retained instance keeps its fields, including the listeners, across activity
        // recreation.
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks a missing message, and onCreateDialog then sets none.
        mMessageRes = getArguments().getInt(MESSAGE_RES_KEY, -1);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoDimNoBackgroundDialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mProgressDialog = new ProgressDialog(getActivity());
        if (mMessageRes != -1) {
            mProgressDialog.setMessage(getString(mMessageRes));
        }
        // A max of 0 or less is left to the dialog's default.
        if (mMax > 0) {
            mProgressDialog.setMax(mMax);
        }
        // mProgressStyle defaults to 0 and is applied as is; only -1 is skipped.
        if (mProgressStyle != -1) {
            mProgressDialog.setProgressStyle(mProgressStyle);
        }
        mProgressDialog.setIndeterminate(mIndeterminate);
        mProgressDialog.setProgress(mProgress);
        // Touches outside are ignored; a back press still cancels and reaches onCancel below.
        mProgressDialog.setCanceledOnTouchOutside(false);
        return mProgressDialog;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Nothing is restored on a first creation, when the bundle is null.
        if (savedInstanceState != null) {
            mProgressStyle = savedInstanceState.getInt(PROGRESS_STYLE_KEY);
            mIndeterminate = savedInstanceState.getBoolean(INDETERMINATE_KEY);
            mMax = savedInstanceState.getInt(MAX_KEY);
            mProgress = savedInstanceState.getInt(PROGRESS_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PROGRESS_STYLE_KEY, mProgressStyle);
        outState.putBoolean(INDETERMINATE_KEY, mIndeterminate);
        outState.putInt(MAX_KEY, mMax);
        outState.putInt(PROGRESS_KEY, mProgress);
    }

    @Override
    public void dismiss() {
        // Avoids the exception a plain dismiss throws once the activity has saved its state, as
        // when the task finishes while the app is in the background.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is optional; with none set, the event is handled only by the fragment.
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Can be called before onCreateDialog; the stored value is then applied when the dialog is
     * built.
     */
    public void setProgressStyle(int progressStyle) {
        mProgressStyle = progressStyle;
        if (mProgressDialog != null) {
            mProgressDialog.setProgressStyle(progressStyle);
        }
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        if (mProgressDialog != null) {
            mProgressDialog.setIndeterminate(indeterminate);
        }
    }

    public void setMax(int max) {
        mMax = max;
        if (mProgressDialog != null) {
            mProgressDialog.setMax(max);
        }
    }

    public void setProgress(int progress) {
        mProgress = progress;
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }
}
